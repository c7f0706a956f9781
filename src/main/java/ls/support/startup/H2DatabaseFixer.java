/*
 * Upgrades an older H2 database layout once, before the application uses it. When the data
 * directory holds db/db.h2.db, it refuses to continue if db/ls-db.h2.db already exists. Otherwise
 * it runs FixOldH2Database against the old file with the configured credentials and backup
 * directory, then renames the result to db/ls-db.h2.db and deletes the old lock and trace files.
 * Once the rename succeeds, the old file is gone, so later starts skip the upgrade.
 */
package ls.support.startup;

import com.talnolio.util.ls.FixOldH2Database;

import java.io.File;
import java.sql.SQLException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.PropertyResolver;

public class H2DatabaseFixer {

  private static final Logger log = LoggerFactory.getLogger(H2DatabaseFixer.class);

  private final PropertyResolver resolver;

  public H2DatabaseFixer(PropertyResolver resolver) {
    this.resolver = resolver;
  }

  public void run() {
    try {
      fixIfNeeded();
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  private void fixIfNeeded() throws SQLException {
    log.debug("Checking if H2 fixer is already applied");
    final File dataDir = getDataDir();
    if (needsFix(dataDir)) {
      // Checked before the fixer runs, so an existing upgraded file stops startup before any work
      // is done rather than at the rename.
      checkNoUpgradedFile(dataDir);
      logUpgradeStart();
      createFixer(resolver).run();
      swapDatabaseFile(dataDir);
      logUpgradeComplete();
    }
  }

  private FixOldH2Database createFixer(PropertyResolver resolver) {
    // String.replace rewrites each occurrence, so a URL ending in db/ls-db points the fixer at
    // db/db instead.
    final String managedDatabase = resolver.getRequiredProperty("db.default.url")
        .replace("db/ls-db", "db/db");
    final String managedDatabaseLogin = resolver.getRequiredProperty("db.default.username");
    final String managedDatabasePassword = resolver.getRequiredProperty("db.default.password");
    final String backupDir = new File(resolver.resolveRequiredPlaceholders("${rebel.ls.backup.dir:${rebel.ls.dataDir}/backup}")).getAbsolutePath();

    return new FixOldH2Database(managedDatabase, managedDatabaseLogin, managedDatabasePassword, backupDir);
  }

  private File getDataDir() {
    return new File(resolver.getRequiredProperty("rebel.ls.dataDir")).getAbsoluteFile();
  }

  private void checkNoUpgradedFile(File dataDir) {
    File upgradedFile = getUpgradedDatabaseFile(dataDir);
    if (upgradedFile.exists()) {
      throw new IllegalStateException("Remove already upgraded database file: " + upgradedFile);
    }
  }

  private boolean needsFix(final File dataDir) {
    return getOldDatabaseFile(dataDir).isFile();
  }

  private void swapDatabaseFile(final File path) {
    // A failed rename leaves the old file in place, so the next start attempts the upgrade again.
    if (!getOldDatabaseFile(path).renameTo(getUpgradedDatabaseFile(path))) {
      throw new IllegalStateException("Renaming database file failed");
    }

    FileUtils.deleteQuietly(new File(path, "db/db.lock.db"));
    FileUtils.deleteQuietly(new File(path, "db/db.trace.db"));
  }

  private File getOldDatabaseFile(final File path) {
    return new File(path, "db/db.h2.db");
  }

  private File getUpgradedDatabaseFile(final File path) {
    return new File(path, "db/ls-db.h2.db");
  }

  private void logUpgradeStart() {
    log.info(
        "\n" +
            "===================================================================================\n" +
            "==         Upgrading the database. This can take a while. \n" +
            "==         Please do not stop License Server when upgrade is in progress. \n" +
            "===================================================================================\n"
    );
  }

  private void logUpgradeComplete() {
    log.info(
        "\n" +
            "=================================================================================== \n" +
            "==         Database upgrade complete. \n" +
            "=================================================================================== \n"
    );
  }

}
