package ls.support;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Map;

import org.springframework.http.MediaType;

public interface SupportConstants {

  Charset UTF8_CHARSET = StandardCharsets.UTF_8;

  /**
   * Header sent by the server's own command-line tools (stop, status); requests that carry it need no CSRF token.
   */
  Map.Entry<String, String> CSRF_HEADER = new AbstractMap.SimpleImmutableEntry<>("X-Requested-By", "LicenseServer/Internal");

  MediaType CSV_MEDIA_TYPE = new MediaType("text", "csv", UTF8_CHARSET);
}
