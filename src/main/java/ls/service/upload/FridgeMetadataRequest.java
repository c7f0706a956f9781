package ls.service.upload;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Map;

import ls.service.support.SupportDataRequest;
import ls.support.SupportConstants;
import ls.util.JsonService;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.springframework.core.env.PropertyResolver;

/**
 * Registers the uploaded support zip with Fridge, the vendor's ticket store: the S3 bucket and key, the subject and
 * the installation metadata. Fridge answers 201 Created.
 */
public class FridgeMetadataRequest
{
  static final String PATH = "/fridge/support-tickets";
  private final JsonNode uploadResponse;
  private final SupportDataRequest request;
  private final HttpClient httpClient;
  private final JsonService jsonService;
  private final PropertyResolver properties;
  
  public FridgeMetadataRequest(JsonNode uploadResponse, SupportDataRequest request, HttpClient httpClient, JsonService jsonService, PropertyResolver properties)
  {
    this.uploadResponse = uploadResponse;
    this.request = request;
    this.httpClient = httpClient;
    this.jsonService = jsonService;
    this.properties = properties;
  }
  
  public ApiResponse send() throws IOException
  {
    ObjectNode metadata = this.jsonService.newObjectNode()
      .put("bucket", this.properties.getRequiredProperty("support-bucket"))
      .put("key", this.uploadResponse.path("key").asText())
      .put("subject", this.request.getSubject());
    for (Map.Entry<String, String> entry : this.request.buildMetadata().entrySet()) {
      metadata.put(entry.getKey(), entry.getValue());
    }
    HttpPost post = new HttpPost(this.properties.getRequiredProperty("api-host") + PATH);
    post.setEntity(new StringEntity(this.jsonService.toJson(metadata), ContentType.create(ContentType.APPLICATION_JSON.getMimeType(), SupportConstants.UTF8_CHARSET)));
    UploadSignRequest.sign(post, PATH, this.properties);
    return new ApiResponse(this.httpClient.execute(post));
  }
}
