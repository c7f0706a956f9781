package ls;

import ls.support.AdminOnly;

@AdminOnly
public class ServiceStartup
{
  /**
   * Prints a banner line and starts the server.
   */
  public static void start(String[] args)
  {
    // The banner goes to standard output, ahead of the server's own logging.
    printLine("=============================== EXECUTING LICENSE SERVER ===============================");

    Startup.start(args);
  }

  private static void printLine(Object o)
  {
    System.out.println(o);
  }
}
