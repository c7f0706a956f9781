/*
 * Sends Liquibase's log output to the SLF4J logger named liquibase, mapping severe to error and
 * warning to warn while keeping info and debug. Liquibase finds this class through the
 * @LiquibaseService annotation when DatabaseMigrator adds this package to its scan.
 */
package ls.support.startup.liquibase;

import liquibase.logging.core.AbstractLogger;
import liquibase.servicelocator.LiquibaseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LiquibaseService
public class Slf4jLiquibaseLogger extends AbstractLogger {

  private static final Logger log = LoggerFactory.getLogger("liquibase");

  @Override
  public int getPriority() {
    // Liquibase uses the logger implementation that reports the highest priority.
    return 5;
  }

  @Override
  public void setName(final String s) {
    // The name Liquibase passes is only logged; every message goes to the single liquibase logger.
    log.debug("Logger name: {}", s);
  }

  @Override
  public void severe(final String s) {
    log.error(s);
  }

  @Override
  public void severe(final String s, final Throwable throwable) {
    log.error(s, throwable);
  }

  @Override
  public void warning(final String s) {
    log.warn(s);
  }

  @Override
  public void warning(final String s, final Throwable throwable) {
    log.warn(s, throwable);
  }

  @Override
  public void info(final String s) {
    log.info(s);
  }

  @Override
  public void info(final String s, final Throwable throwable) {
    log.info(s, throwable);
  }

  @Override
  public void debug(final String s) {
    log.debug(s);
  }

  @Override
  public void debug(final String s, final Throwable throwable) {
    log.debug(s, throwable);
  }

  @Override
  public void setLogLevel(final String s, final String s1) {
    // The second argument is ignored, and only the level string is passed on.
    setLogLevel(s);
  }
}
