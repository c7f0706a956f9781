package ls;

import ls.support.AdminOnly;

@AdminOnly
public class SpringBootMain
{
  /**
   * Dispatches to the entry point named by the first argument or the {@code rebel.ls.mainClass} property.
   */
  @AdminOnly
  public static void main(String[] args)
  {
    String mainClass = resolveMainClass(args);

    switch (mainClass)
    {
      // Both names start the server.
      case "com.talnolio.ls.StartupWrapper":
      case "com.talnolio.ls.ServiceStartup":
        ServiceStartup.start(args);
        break;

      case "com.talnolio.ls.Status":
        Status.checkStatus(args);
        break;

      case "com.talnolio.ls.Shutdown":
        Shutdown.stop(args);
        break;

      case "com.talnolio.ls.service.PasswordResetter":
        PasswordResetter.run(args);
        break;

      // An unknown or empty name also starts the server.
      default:
        Startup.start(args);
    }
  }

  /**
   * Takes the main class name from the first argument when it names one of ours,
   * otherwise from the {@code rebel.ls.mainClass} property.
   */
  private static String resolveMainClass(String[] args)
  {
    // The first argument wins only when it carries our package prefix. It is not removed from args
    // before dispatch.
    if (args.length > 0 && args[0].startsWith("com.talnolio.ls"))
    {
      return args[0];
    }
    // An empty default falls through to the server start.
    return System.getProperty("rebel.ls.mainClass", "");
  }

}
