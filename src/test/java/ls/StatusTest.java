package ls;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

public class StatusTest
{
  private final PrintStream originalErr = System.err;
  /**
   * Captured per test instance, before any test changes it.
   */
  private final String originalPort = System.getProperty("http.port");

  @After
  public void restore()
  {
    System.setErr(originalErr);
    if (originalPort == null)
    {
      System.clearProperty("http.port");
    }
    else
    {
      System.setProperty("http.port", originalPort);
    }
  }

  @Test
  public void reportsNotRunningWhenNothingListens() throws Exception
  {
    int port;
    // The socket is closed right away, so most likely nothing listens on this port.
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    System.setProperty("http.port", String.valueOf(port));
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    System.setErr(new PrintStream(err, true));

    SpringBootMain.main(new String[] { "com.talnolio.ls.Status" });

    // The not-running message goes to standard error, not standard output.
    assertThat(err.toString()).contains("License Server is not running.");
  }
}
