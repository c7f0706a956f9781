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
  public static final File DATA_DIR;
  public static final VendorServices VENDOR;

  static
  {
    try
    {
      DATA_DIR = Files.createTempDirectory("ls-test").toFile();
      VENDOR = VendorServices.start(new File(DATA_DIR, "vendor"));
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
    System.setProperty("rebel.ls.dataDir", DATA_DIR.getAbsolutePath());
    System.setProperty("rebel.ls.ignoreDuplicate", "true");
    System.setProperty("http.port", "0");
    System.setProperty("rebel.ls.logDir", new File(DATA_DIR, "logs").getAbsolutePath());
    for (String host : new String[] { "update-site-host", "configurable-host", "api-host", "headless-host", "ztlm-host" })
    {
      System.setProperty(host, VENDOR.url());
    }
    System.setProperty("support-bucket", "support");
    System.setProperty("octopush-url", VENDOR.url() + "/event");
  }

  private TestServer()
  {
  }

  /** Touches the class so that its settings are in place before a context starts. */
  public static void init()
  {
  }
}
