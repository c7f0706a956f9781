/*
 * Ends the JVM with exit status 0 when run. One shared instance serves every caller.
 */
package licenseserver.web;

final class ShutdownRunnable implements Runnable {
  private static final ShutdownRunnable INSTANCE = new ShutdownRunnable();

  private ShutdownRunnable() {}

  @Override
  public void run() {
    System.exit(0);
  }

  public static Runnable getInstance() {
    return INSTANCE;
  }
}
