/*
 * Lists log files by name: any name containing ".log" anywhere matches, such as "server.log.1".
 */
package licenseserver.web;

import java.io.File;
import java.io.FilenameFilter;

final class LogFileFilter implements FilenameFilter {
  /**
   * The filter holds no state, so one shared instance serves every caller.
   */
  private static final LogFileFilter INSTANCE = new LogFileFilter();

  private LogFileFilter() {}

  @Override
  public boolean accept(File dir, String name) {
    return name.contains(".log");
  }

  public static FilenameFilter getInstance() {
    return INSTANCE;
  }
}
