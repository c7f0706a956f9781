/*
 * Stops a running license server from the command line. It loads configuration into system
 * properties, POSTs to the local /shutdown endpoint, then polls /version for up to ten seconds
 * until the connection fails, and finally waits up to five seconds for the pid file to disappear.
 * A non-200 shutdown reply raises an IllegalStateException, and a refused connection prints a hint
 * about setting http.port before rethrowing.
 */
package ls;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import ls.support.AdminOnly;
import ls.support.SupportConstants;
import ls.util.ConfigLoader;
import ls.util.InternalHttpClient;

import org.apache.http.StatusLine;

@AdminOnly
@SuppressWarnings("unused")
public class Shutdown implements SupportConstants
{
  @SneakyThrows
  public static void stop(String[] args)
  {
    log("Starting to shut down the License Server");
    log("Current directory is " + new File("").getCanonicalPath());
    // Configuration is loaded before any URI is built or any request is made.
    ConfigLoader.loadIntoSystemProperties();

    URI shutdownUri = InternalHttpClient.localUri("/shutdown");

    try
    {
      log("Making shutdown request");
      StatusLine statusLine = InternalHttpClient.execute("POST", shutdownUri);
      if (statusLine.getStatusCode() != 200)
      {
        throw new IllegalStateException(String.format("Request failed for '%s', with error: %s", shutdownUri, statusLine));
      }

      log("Shutdown request completed");
      waitForServerStop();
      waitForPidFileRemoval();
    }
    catch (RuntimeException e)
    {
      // Runtime exceptions, including the IllegalStateException above, are rethrown unchanged so
      // they skip the generic "did not succeed" log.
      throw e;
    }
    catch (ConnectException e)
    {
      System.err.printf("%sLicense Server instance not found at \"%s\". Maybe it is already stopped or runs on a different port? %n", logPrefix(), shutdownUri);
      System.err.printf("%sYou can set the port explicitly for the stop command by adding the -Dhttp.port=<port> argument.%n", logPrefix());
      throw e;
    }
    catch (Exception e)
    {
      log("Shutdown did not succeed: " + e);
      throw e;
    }
  }

  @SneakyThrows
  private static void waitForServerStop()
  {
    long start = System.currentTimeMillis();
    URI statusUri = InternalHttpClient.localUri("/version");
    log("Waiting for server to stop");
    // Bounded at ten seconds with 100 ms between polls, so roughly 100 requests at most; reaching
    // the limit simply ends the wait without an error.
    while (!Thread.currentThread().isInterrupted() && (System.currentTimeMillis() - start <= TimeUnit.SECONDS.toMillis(10)))
    {
      try
      {
        int statusCode = InternalHttpClient.execute("GET", statusUri).getStatusCode();
        // Both 200 and 500 mean the server still answers; any other status stops waiting, and an
        // IOException such as a refused connection is taken as the server being gone.
        if (statusCode != 200 && statusCode != 500)
        {
          log("Invalid server status: " + statusCode);
          break;
        }
        Thread.sleep(100);
      }
      catch (IOException e)
      {
        log("Server shut down");
        break;
      }
    }
  }

  private static void waitForPidFileRemoval() throws InterruptedException
  {
    long start = System.currentTimeMillis();
    // Returns after five seconds even if the pid file still exists, without reporting it.
    while (!Thread.currentThread().isInterrupted() && (System.currentTimeMillis() - start <= TimeUnit.SECONDS.toMillis(5)))
    {
      if (!ConfigLoader.getPidFile().exists())
      {
        break;
      }
      Thread.sleep(100);
    }
  }

  private static void log(String msg)
  {
    System.out.println(logPrefix() + msg);
  }

  private static String logPrefix()
  {
    // A new formatter is created per call, so no SimpleDateFormat instance, which is not
    // thread-safe, is shared.
    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    return String.format("[%s] [%s] ", dateFormat.format(new Date()), Shutdown.class.getSimpleName());
  }
}
