/*
 * Logs every uncaught thread exception at warn level, including its stack trace, through the
 * logger shared with UncaughtExceptionRegistrar.
 */
package ls.support.startup;

final class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {

  private static final LoggingExceptionHandler instance = new LoggingExceptionHandler();

  private LoggingExceptionHandler() {
  }

  @Override
  public void uncaughtException(Thread thread, Throwable throwable) {
    UncaughtExceptionRegistrar.log.warn("Uncaught exception in thread: {}, message: {}", thread, throwable.getMessage(), throwable);
  }

  public static Thread.UncaughtExceptionHandler getInstance() {
    return instance;
  }
}
