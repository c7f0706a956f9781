// Stand-in for the maker's com.talnolio.util.ls.FixOldH2Database utility, which is not part of these sources.
// It rebuilds an old H2 database (db/db.h2.db) in place in the current format: it backs the old files up,
// dumps the database to SQL and recreates it from that dump. ls.support.startup.H2DatabaseFixer then
// renames the result to db/ls-db.h2.db.
package com.talnolio.util.ls;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import org.h2.tools.Backup;
import org.h2.tools.DeleteDbFiles;
import org.h2.tools.RunScript;
import org.h2.tools.Script;

public class FixOldH2Database {

  private final String url;
  private final String user;
  private final String password;
  private final String backupDir;

  public FixOldH2Database(String url, String user, String password, String backupDir) {
    this.url = url;
    this.user = user;
    this.password = password;
    this.backupDir = backupDir;
  }

  public void run() throws SQLException {
    File database = new File(url.split(";", 2)[0].replaceFirst("^jdbc:h2:(file:)?", ""));
    String directory = database.getAbsoluteFile().getParent();
    String name = database.getName();

    new File(backupDir).mkdirs();
    Backup.execute(new File(backupDir, name + "-before-fix-" + System.currentTimeMillis() + ".zip").getPath(), directory, name, true);

    File dump = createDumpFile();
    try {
      Script.process(url, user, password, dump.getPath(), "", "");
      DeleteDbFiles.execute(directory, name, true);
      RunScript.execute(url, user, password, dump.getPath(), StandardCharsets.UTF_8, false);
    } finally {
      dump.delete();
    }
  }

  private static File createDumpFile() {
    try {
      return File.createTempFile("ls-h2-fix-", ".sql");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
