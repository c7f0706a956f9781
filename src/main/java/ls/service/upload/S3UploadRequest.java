package ls.service.upload;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.springframework.core.env.PropertyResolver;

/**
 * Uploads the support zip to the signed S3 address returned by {@link UploadSignRequest}.
 */
public class S3UploadRequest
{
  private final JsonNode uploadResponse;
  private final File zip;
  private final HttpClient httpClient;
  
  /**
   * @param properties not needed: the signed address already names the bucket ("support-bucket")
   */
  public S3UploadRequest(JsonNode uploadResponse, File zip, HttpClient httpClient, PropertyResolver properties)
  {
    this.uploadResponse = uploadResponse;
    this.zip = zip;
    this.httpClient = httpClient;
  }
  
  public ApiResponse send() throws IOException
  {
    HttpPut put = new HttpPut(this.uploadResponse.path("url").asText());
    put.setEntity(new FileEntity(this.zip, ContentType.create("application/zip")));
    return new ApiResponse(this.httpClient.execute(put));
  }
}
