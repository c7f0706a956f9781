package ls;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import stubs.VendorServices;

/**
 * What every test that starts the application shares: a temporary data directory, and the maker's
 * web services pointed at the local stand-in, so that no test calls an outside address.
 */
public final class TestServer
{
  public static final VendorServices VENDOR;

  /**
   * Runs once per JVM, on first use of the class. An IOException here leaves the class unusable
   * for every later test.
   */
  static
  {
    try
    {
      VENDOR = VendorServices.start(Files.createTempDirectory("ls-vendor").toFile());
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
    System.setProperty("rebel.ls.ignoreDuplicate", "true");
    // Port 0 gives each application start a random free port.
    System.setProperty("http.port", "0");
    for (String host : new String[] { "update-site-host", "configurable-host", "api-host", "headless-host", "ztlm-host" })
    {
      // Every host points at the same local URL.
      System.setProperty(host, VENDOR.url());
    }
    System.setProperty("support-bucket", "support");
    System.setProperty("octopush-url", VENDOR.url() + "/event");
    // the maker's client credentials are not in these sources; the stand-in only asks that requests carry some
    System.setProperty("support-client-id", "local-stand-in");
    System.setProperty("support-client-secret", "local-stand-in");
  }

  private TestServer()
  {
  }

  /** Points the next application start at a new, empty data directory, and returns it. */
  public static File newDataDir()
  {
    try
    {
      File dir = Files.createTempDirectory("ls-test").toFile();
      // Read at the next application start, which puts both the database and the logs under this
      // directory.
      System.setProperty("rebel.ls.dataDir", dir.getAbsolutePath());
      System.setProperty("rebel.ls.logDir", new File(dir, "logs").getAbsolutePath());
      return dir;
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
