/*
 * Stand-in for the maker's web services (update site, configurable host, API host with the support
 * upload and the mail service, the usage-event endpoint, ZTLM), which cannot be reached from here.
 * It answers only what the License Server sends and reads, and keeps what it is sent in a folder.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VendorServices
{
  /** Bucket, key and GUID: plain names, so that no path leaves the folder. */
  private static final Pattern NAME = Pattern.compile("\\w[\\w.-]*");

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
    server.createContext("/", services::handle);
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

  private void handle(HttpExchange exchange) throws IOException
  {
    try
    {
      String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
      byte[] content = read(exchange.getRequestBody());
      String body = new String(content, StandardCharsets.UTF_8);
      if (request.equals("GET /license-server/registration/v2/"))
      {
        // ActivationController2: a JSON answer is a refusal, its revalidate[].message is logged
        String email = queryParameter(exchange, "email");
        respond(exchange, 400, "application/json", "{\"revalidate\":[{\"field\":\"email\",\"message\":"
            + quote("No licence is registered online for " + email + ": use offline activation") + "}]}");
      }
      else if (request.equals("GET /license-server/license-server-stable-version.txt"))
      {
        File version = new File(folder, "license-server-stable-version.txt");
        if (version.isFile())
        {
          respond(exchange, 200, "text/plain", new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8));
        }
        else
        {
          respond(exchange, 404, "text/plain", "No " + version.getName() + " in " + folder);
        }
      }
      else if (request.equals("POST /support/upload-url"))
      {
        String bucket = field(body, "bucket");
        String guid = field(body, "guid");
        if (signed(exchange) && names(exchange, bucket, guid))
        {
          String key = guid + "-" + exchange.getRequestHeaders().getFirst("Zt-Request-Id") + ".zip";
          respond(exchange, 200, "application/json",
              "{\"key\":" + quote(key) + ",\"url\":" + quote(url() + "/s3/" + bucket + "/" + key) + "}");
        }
      }
      else if (request.equals("POST /fridge/support-tickets"))
      {
        String bucket = field(body, "bucket");
        String key = field(body, "key");
        if (signed(exchange) && names(exchange, bucket, key))
        {
          store(new File(new File(folder, bucket), key + ".json"), content);
          respond(exchange, 201, "application/json", "{\"key\":" + quote(key) + "}");
        }
      }
      else if (request.startsWith("PUT /s3/"))
      {
        String[] bucketAndKey = request.substring("PUT /s3/".length()).split("/");
        if (names(exchange, bucketAndKey[0], bucketAndKey.length == 2 ? bucketAndKey[1] : null))
        {
          store(new File(new File(folder, bucketAndKey[0]), bucketAndKey[1]), content);
          respond(exchange, 200, "text/plain", "");
        }
      }
      else if (request.equals("POST /v1/license-server/mail"))
      {
        if (field(body, "guid") == null || field(body, "subject") == null || !body.matches("(?s).*\"to\"\\s*:\\s*\\[.*"))
        {
          respond(exchange, 400, "text/plain", "A mail needs guid, subject and to[]");
        }
        else
        {
          store(Files.createTempFile(folder.toPath(), "mail-", ".json").toFile(), content);
          respond(exchange, 202, "text/plain", "");
        }
      }
      else if (request.equals("POST /event"))
      {
        if (body.trim().startsWith("["))
        {
          store(Files.createTempFile(folder.toPath(), "event-", ".json").toFile(), content);
          respond(exchange, 200, "text/plain", "");
        }
        else
        {
          respond(exchange, 400, "text/plain", "Usage reports are a JSON array");
        }
      }
      else if (request.equals("POST /agent/license-status"))
      {
        // LicenseManagerStatusChecker: a JSON statusCode other than SUCCESS is a refusal
        respond(exchange, 200, "application/json", "{\"statusCode\":\"INVALID_CREDENTIALS\"}");
      }
      else if (request.contains(" /api/"))
      {
        // ClsController.proxy passes the status and body on to the ZTLM connection page
        respond(exchange, 401, "application/json", "{\"message\":" + quote("Not authorized for " + request) + "}");
      }
      else
      {
        respond(exchange, 404, "text/plain", "The stand-in does not serve " + request);
      }
      System.out.println(request + " -> " + exchange.getResponseCode());
    }
    finally
    {
      exchange.close();
    }
  }

  /** The maker's API refuses requests without the Zt-* headers of UploadSignRequest.sign. */
  private static boolean signed(HttpExchange exchange) throws IOException
  {
    for (String header : new String[] { "Zt-Request-Id", "Zt-Client-Id", "Zt-Signature" })
    {
      if (exchange.getRequestHeaders().getFirst(header) == null)
      {
        respond(exchange, 401, "text/plain", "Missing " + header);
        return false;
      }
    }
    return true;
  }

  private static boolean names(HttpExchange exchange, String... names) throws IOException
  {
    for (String name : names)
    {
      if (name == null || !NAME.matcher(name).matches())
      {
        respond(exchange, 400, "text/plain", "Not a plain name: " + name);
        return false;
      }
    }
    return true;
  }

  private static String field(String json, String name)
  {
    Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    return matcher.find() ? matcher.group(1) : null;
  }

  private static String queryParameter(HttpExchange exchange, String name) throws IOException
  {
    String query = exchange.getRequestURI().getRawQuery();
    for (String pair : query == null ? new String[0] : query.split("&"))
    {
      if (pair.startsWith(name + "="))
      {
        return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
      }
    }
    return null;
  }

  private static String quote(String text)
  {
    StringBuilder json = new StringBuilder("\"");
    for (char c : String.valueOf(text).toCharArray())
    {
      json.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
    }
    return json.append('"').toString();
  }

  private static void store(File file, byte[] content) throws IOException
  {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content);
  }

  private static byte[] read(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; )
    {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException
  {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0)
    {
      exchange.getResponseBody().write(bytes);
    }
  }

  public static void main(String[] args) throws IOException
  {
    VendorServices services = start(args.length > 0 ? Integer.parseInt(args[0]) : 9100, new File(args.length > 1 ? args[1] : "vendor-data"));
    System.out.println("Vendor services stand-in at " + services.url() + ", keeping what it receives in " + services.folder().getAbsolutePath());
  }
}
