package ls.jobs;

import java.io.File;

import licenseserver.repository.SystemSettingsRepository;
import ls.entity.DatabaseBackupResultDto;
import ls.service.DatabaseBackupService;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Weekly database backup. Keeps the newest and the older scheduled backup and deletes the one before them.
 */
@Component
public class DatabaseBackupJob implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(DatabaseBackupJob.class);

    private final DatabaseBackupService backupService;
    private final SystemSettingsRepository internalStorage;

    public DatabaseBackupJob(DatabaseBackupService backupService, SystemSettingsRepository internalStorage) {
        this.backupService = backupService;
        this.internalStorage = internalStorage;
    }

    @Override
    public void run() {
        log.info("Running DatabaseBackupJob");
        DatabaseBackupResultDto result = backupService.performBackup();
        if (!result.result) {
            return;
        }

        String dropped = internalStorage.getOlderBackup();
        internalStorage.rotateBackups(result.backupFilePath.getAbsolutePath());
        if (dropped != null && FileUtils.deleteQuietly(new File(dropped))) {
            log.info("Deleted old database backup {}", dropped);
        }
    }
}
