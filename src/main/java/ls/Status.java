/*
 * Reports whether the license server answers: after loading configuration it sends GET /version
 * locally and prints "up and running" on any response, whatever its status code, or "not running"
 * to stderr on an IOException.
 */
package ls;

import java.io.IOException;

import ls.support.AdminOnly;
import ls.support.SupportConstants;
import ls.util.ConfigLoader;
import ls.util.InternalHttpClient;

@AdminOnly
@SuppressWarnings("unused")
public class Status implements SupportConstants
{
  public static void checkStatus(String[] args)
  {
    try
    {
      ConfigLoader.loadIntoSystemProperties();
      InternalHttpClient.execute("GET", InternalHttpClient.localUri("/version"));
      System.out.println("License Server is up and running.");
    }
    catch (IOException e)
    {
      System.err.println("License Server is not running.");
    }
  }
}
