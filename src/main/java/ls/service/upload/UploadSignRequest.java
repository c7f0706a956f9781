package ls.service.upload;

import java.io.IOException;
import java.util.UUID;

import javax.annotation.Nonnull;

import ls.service.support.RequestSigner;
import ls.service.support.SupportDataRequest;
import ls.support.SupportConstants;
import ls.util.JsonService;

import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.springframework.core.env.PropertyResolver;

/**
 * Asks the vendor backend for a signed S3 address to upload the support zip to.
 * The answer is JSON with the object "key" and the signed "url".
 */
public class UploadSignRequest
{
  static final String PATH = "/support/upload-url";
  private final SupportDataRequest request;
  private final HttpClient httpClient;
  private final JsonService jsonService;
  private final PropertyResolver properties;
  
  public UploadSignRequest(SupportDataRequest request, HttpClient httpClient, JsonService jsonService, PropertyResolver properties)
  {
    this.request = request;
    this.httpClient = httpClient;
    this.jsonService = jsonService;
    this.properties = properties;
  }
  
  public ApiResponse send() throws IOException
  {
    HttpPost post = new HttpPost(this.properties.getRequiredProperty("api-host") + PATH);
    String body = this.jsonService.toJson(this.jsonService.newObjectNode()
      .put("bucket", this.properties.getRequiredProperty("support-bucket"))
      .put("guid", this.request.buildMetadata().get("guid")));
    post.setEntity(new StringEntity(body, ContentType.create(ContentType.APPLICATION_JSON.getMimeType(), SupportConstants.UTF8_CHARSET)));
    sign(post, PATH, this.properties);
    return new ApiResponse(this.httpClient.execute(post));
  }
  
  /**
   * Adds the Zt-* headers that authenticate a request to the vendor backend; the client credentials come from
   * the properties support-client-id and support-client-secret.
   */
  static void sign(@Nonnull HttpRequest request, @Nonnull String uri, @Nonnull PropertyResolver properties)
  {
    String requestId = UUID.randomUUID().toString();
    String clientId = properties.getRequiredProperty("support-client-id");
    request.setHeader("Zt-Request-Id", requestId);
    request.setHeader("Zt-Client-Id", clientId);
    request.setHeader("Zt-Signature", RequestSigner.signRequest(requestId, uri, clientId, properties.getRequiredProperty("support-client-secret")));
  }
}
