/*
 * Brings the database schema up to date at startup by running the Liquibase changelog
 * migrations/master.xml from the classpath over a JDBC connection built from the db.default.*
 * properties. Liquibase's global ServiceLocator is pointed at the classpath and the liquibase
 * support package before the run and reset afterwards. When an update fails for any reason other
 * than validation, the H2 database is rebuilt from an SQL dump of itself. The broken files are
 * zipped into the backup directory before the rebuilt file replaces them, and the migrations are
 * then retried once; a second failure aborts startup.
 */
package ls.support.startup;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.exception.ValidationFailedException;
import liquibase.parser.core.xml.XMLChangeLogSAXParser;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.ResourceAccessor;
import liquibase.servicelocator.ServiceLocator;

import ls.support.SupportConstants;
import ls.support.startup.liquibase.LiquibaseScanMarker;
import ls.util.DateFormats;

import org.apache.commons.io.FileUtils;
import org.h2.tools.Backup;
import org.h2.tools.DeleteDbFiles;
import org.h2.tools.RunScript;
import org.h2.tools.Script;
import org.h2.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.PropertyResolver;

public final class DatabaseMigrator {

  private static final Logger log = LoggerFactory.getLogger(DatabaseMigrator.class);
  private static final String changelogPath = "migrations/master.xml";

  private final PropertyResolver propertyResolver;

  public DatabaseMigrator(PropertyResolver propertyResolver) {
    this.propertyResolver = propertyResolver;
  }

  public void migrate() {
    final ClassLoaderResourceAccessor accesor = new ClassLoaderResourceAccessor(DatabaseMigrator.class.getClassLoader());
    ServiceLocator.getInstance().setResourceAccessor(accesor);
    ServiceLocator.getInstance().addPackageToScan(LiquibaseScanMarker.class.getPackage().getName());
    try {
      runMigrations(accesor);
    } catch (ValidationFailedException e) {
      throw new IllegalStateException(e);
    } catch (LiquibaseException e) {
      restoreAndRetry(e, accesor);
    } finally {
      // Resetting here clears the global locator setup after the first run and after any retry,
      // whether they succeed or throw.
      ServiceLocator.reset();
    }
  }

  private void restoreAndRetry(LiquibaseException e, ResourceAccessor accesor) {
    log.debug("Initial database migration failed.", e);
    log.info("Serializing and restoring the H2 database.");
    restoreDatabase();
    log.info("Applying the missing database migrations.");
    try {
      runMigrations(accesor);
    } catch (LiquibaseException retryError) {
      throw new IllegalStateException(retryError);
    }
  }

  private void runMigrations(ResourceAccessor accesor) throws LiquibaseException {
    Connection connection = null;
    try {
      connection = openConnection();
      Liquibase liquibase = createLiquibase(accesor, connection);
      // Clears any changelog lock left by an earlier interrupted run, so update does not wait on a
      // lock no live process holds.
      liquibase.forceReleaseLocks();
      logPendingChangeSets(liquibase);
      // An empty Contexts applies every pending change set regardless of its context.
      liquibase.update(new Contexts());
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    } finally {
      JdbcUtils.closeSilently(connection);
    }
  }

  private Connection openConnection() throws SQLException {
    try {
      return DriverManager.getConnection(
          propertyResolver.getRequiredProperty("db.default.url"),
          propertyResolver.getRequiredProperty("db.default.username"),
          propertyResolver.getRequiredProperty("db.default.password")
      );
    } catch (Throwable t) {
      // Missing db.default.* properties surface as getRequiredProperty's IllegalStateException,
      // and a SQLException passes through unchanged to runMigrations, which wraps it.
      throw rethrow(t);
    }
  }

  private void logPendingChangeSets(Liquibase liquibase) throws LiquibaseException {
    List<ChangeSet> changeSets = liquibase.listUnrunChangeSets(new Contexts(), new LabelExpression());
    // With nothing pending the banner is skipped and update has no work to do.
    if (changeSets.isEmpty()) {
      return;
    }

    log.info(
        "\n" +
            "===================================================================================\n" +
            "==         Upgrading the database. This can take a while. Will apply {} migrations. \n" +
            "==         Please do not stop License Server when upgrade is in progress. \n" +
            "===================================================================================\n",
        changeSets.size());
  }

  private Liquibase createLiquibase(ResourceAccessor accesor, Connection connection) throws LiquibaseException {
    // The Liquibase database dialect is chosen from the open JDBC connection.
    final Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
    final ChangeLogParameters parameters = new ChangeLogParameters(database);
    final DatabaseChangeLog changeLog = new XMLChangeLogSAXParser().parse(changelogPath, parameters, accesor);
    return new Liquibase(changeLog, accesor, database);
  }

  private void restoreDatabase() {
    try {
      dumpAndRestoreH2();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private void dumpAndRestoreH2() {
    try {
      // With rebel.ls.dataDir set to data, the database base name is the absolute form of
      // data/db/ls-db; MV_STORE=FALSE keeps the older single-file format, whose file is that name
      // plus .h2.db.
      String resolvedPath = new File(propertyResolver.resolveRequiredPlaceholders("${rebel.ls.dataDir}/db")).getAbsolutePath();
      final String DB_NAME = "ls-db";
      final String connectionString = "jdbc:h2:file:%s;FILE_LOCK=NO;MV_STORE=FALSE;";

      final String user = propertyResolver.getRequiredProperty("db.default.username");
      final String pass = propertyResolver.getRequiredProperty("db.default.password");

      final String dumpfile = File.createTempFile("ls-h2-restore-", ".sql").getPath();
      // Writes an SQL script of the public schema of the existing database to a temporary file.
      Script.process(String.format(connectionString, resolvedPath + "/" + DB_NAME), user, pass, dumpfile, "", "SCHEMA public");

      final String dumpedDb = File.createTempFile("ls-h2-restore-", "").getPath();
      // Replays the script into a new database at a temporary base name; the final argument lets
      // the replay continue past statements that fail, and H2 creates the file dumpedDb plus
      // .h2.db.
      RunScript.execute(String.format(connectionString, dumpedDb), user, pass, dumpfile, SupportConstants.UTF8_CHARSET, true);

      final String backupDir = new File(propertyResolver.resolveRequiredPlaceholders("${rebel.ls.backup.dir:${rebel.ls.dataDir}/backup}")).getAbsolutePath();

      // The zip name carries the current timestamp, so repeated restores do not overwrite earlier
      // backups.
      final String restoreBackupFile = String.format(backupDir + "/db-restore-%s.zip", DateFormats.formatFileTimestamp(new Date()));
      log.info("Backing up the broken database to {}.", restoreBackupFile);
      Backup.execute(restoreBackupFile, resolvedPath, DB_NAME, true);

      // The old files are deleted only after the backup zip is written, and then the rebuilt file
      // is moved in under the original name; the temporary script and the empty placeholder
      // created by createTempFile are removed last.
      DeleteDbFiles.execute(resolvedPath, DB_NAME, false);
      FileUtils.moveFile(new File(dumpedDb + ".h2.db"), new File(resolvedPath, DB_NAME + ".h2.db"));
      FileUtils.deleteQuietly(new File(dumpfile));
      FileUtils.deleteQuietly(new File(dumpedDb));
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Rethrows any throwable, checked or not, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to the type variable is unchecked, so the original object is thrown unchanged;
    // callers write throw rethrow(t) so the calling method still ends in a throw.
    throw (T) thrown;
  }
}
