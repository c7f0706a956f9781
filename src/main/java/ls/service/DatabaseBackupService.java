/*
 * Writes a zipped backup of the H2 database to a timestamped file in the backup directory and
 * reports the outcome as a result object. performBackup first resolves the target file, then
 * ensures its folder exists, runs H2's BACKUP TO statement through a JDBC template and times the
 * run. Exceptions from the folder creation or the SQL are logged and turned into a failure result.
 * createBackupFile runs before the try block, so a failure there propagates to the caller.
 */
package ls.service;

import java.io.File;
import java.util.Date;

import javax.sql.DataSource;

import ls.entity.DatabaseBackupResultDto;
import ls.util.DataDirUtil;
import ls.util.DateFormats;
import ls.util.StopWatches;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.EmptySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Makes a backup of the local H2 database into a zip file.
 */
@Service
public class DatabaseBackupService {
    private static final Logger log = LoggerFactory.getLogger(DatabaseBackupService.class);

    private final NamedParameterJdbcTemplate jdbcTemplate;
    private final ActivationService folderProvider;

    public DatabaseBackupService(DataSource dataSource, ActivationService folderProvider) {
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        this.folderProvider = folderProvider;
    }

    public DatabaseBackupResultDto performBackup() {
        log.info("Going to perform backup for the H2 local database ..");
        StopWatch sw = StopWatches.start();

        final File backupFile = createBackupFile();
        try {
            // Creates the parent folder again after DataDirUtil already ensured it. forceMkdir
            // throws IOException if the folder cannot be made, and that ends in the failure
            // result.
            FileUtils.forceMkdir(backupFile.getParentFile());

            // BACKUP TO is an H2 command that writes a zip to the named path. The path is embedded
            // in the SQL text and the parameter source is empty.
            final int result = jdbcTemplate.update("BACKUP TO '" + backupFile.getAbsolutePath() + "'",
                    EmptySqlParameterSource.INSTANCE);
            log.info("Database backed up into file {} (result was {}).", backupFile.getAbsolutePath(), result);
            log.info("Database backup completed in {} ms.", StopWatches.stop(sw));

            return DatabaseBackupResultDto.createForSuccess(backupFile);
        } catch (Exception e) {
            log.error("Database backup failed! ", e);
            return DatabaseBackupResultDto.createForFailure();
        }
    }

    private File createBackupFile() {
        // The name is "db-" plus the formatted timestamp plus ".zip", so two backups that format
        // to the same timestamp target the same file.
        String dateForFile = DateFormats.formatFileTimestamp(new Date());

        File dbBackupFolder = folderProvider.getBackupDir();
        DataDirUtil.ensureExists(dbBackupFolder);
        File backupFile = new File(dbBackupFolder, "db-" + dateForFile + ".zip");
        return backupFile;
    }
}
