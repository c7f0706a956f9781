/*
 * Stand-in for the maker's web services (update site, configurable host, API host with the support
 * upload and the mail service, the usage-event endpoint, ZTLM), which cannot be reached from here.
 * It answers only what the License Server sends and reads, and keeps what it is sent in a folder.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class VendorServices
{
  private final HttpServer server;
  private final File folder;

  private VendorServices(HttpServer server, File folder)
  {
    this.server = server;
    this.folder = folder;
  }

  /** Starts the stand-in on a free port of 127.0.0.1, keeping what it receives in {@code folder}. */
  public static VendorServices start(File folder) throws IOException
  {
    return start(0, folder);
  }

  public static VendorServices start(int port, File folder) throws IOException
  {
    folder.mkdirs();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    VendorServices services = new VendorServices(server, folder);
    server.start();
    return services;
  }

  public String url()
  {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public File folder()
  {
    return folder;
  }

  public void stop()
  {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException
  {
    VendorServices services = start(args.length > 0 ? Integer.parseInt(args[0]) : 9100, new File(args.length > 1 ? args[1] : "vendor-data"));
    System.out.println("Vendor services stand-in at " + services.url() + ", keeping what it receives in " + services.folder().getAbsolutePath());
  }
}
