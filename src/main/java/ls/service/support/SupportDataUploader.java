/*
 * Sends a support request's files to a remote backend. upload zips the request, rejects archives
 * over 1 GiB, and then send asks for a signed upload target, posts the metadata and uploads the
 * archive there. The temporary zip is deleted once upload returns or throws. Failures of the
 * signing or upload requests surface as IOException, rethrown undeclared through SneakyThrows; a
 * failed metadata post is only logged.
 */
package ls.service.support;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;
import ls.service.upload.ApiResponse;
import ls.service.upload.FridgeMetadataRequest;
import ls.service.upload.S3UploadRequest;
import ls.service.upload.UploadSignRequest;
import ls.util.JsonService;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.PropertyResolver;
import org.springframework.stereotype.Service;

@Service
public class SupportDataUploader
{
  private static final Logger LOG = LoggerFactory.getLogger(SupportDataUploader.class);
  /**
   * 2^30 bytes, or 1 GiB; an archive of exactly this size is still sent, because the check is
   * strictly greater-than.
   */
  private static final long MAX_ZIP_SIZE = 1073741824L;
  private final HttpClient httpClient;
  private final JsonService jsonService;
  private final SupportDataZipper zipper;
  private final PropertyResolver properties;
  
  public SupportDataUploader(HttpClient httpClient, JsonService jsonService, SupportDataZipper zipper, PropertyResolver properties)
  {
    this.httpClient = httpClient;
    this.jsonService = jsonService;
    this.zipper = zipper;
    this.properties = properties;
  }
  
  public File zip(SupportDataRequest request)
  {
    return this.zipper.createZip(request);
  }
  
  public long upload(SupportDataRequest request)
  {
    List<File> attachments = request.getAttachments();
    // An empty list logs Detected no attached files; otherwise the log shows the count.
    LOG.info("Detected " + (attachments.isEmpty() ? "no" : Integer.toString(attachments.size())) + " attached files");
    


    File zip = zip(request);
    try {
      long size = zip.length();
      LOG.info("Attached files zipped into {} bytes", size);
      
      if (size > MAX_ZIP_SIZE) {
        String msg = String.format("Zipped file is larger than allowed (%d bytes), upload probably would fail, skipping upload", MAX_ZIP_SIZE);
        throw new RuntimeException(msg);
      }
      
      LOG.debug("Start sending");
      send(zip, request);
      LOG.info("Sending has been completed");
      return size;
    } finally {
      // Runs after success, after a failed size check and after a failed send, so the archive is
      // removed in all of these cases.
      FileUtils.deleteQuietly(zip);
    }
  }
  
  @SneakyThrows
  private void send(@Nonnull File zip, @Nonnull SupportDataRequest request)
  {
    ApiResponse signedUrlResponse = new UploadSignRequest(request, this.httpClient, this.jsonService, this.properties).send();
    if (signedUrlResponse.getStatusLine().getStatusCode() == 200) {
      JsonNode response = this.jsonService.parseJson(signedUrlResponse.getBody());
      // Metadata goes out before the upload, and its failures are swallowed, so the archive is
      // uploaded regardless.
      sendMetadataToFridge(response, request);
      // The parsed signing response supplies the upload target for the archive.
      ApiResponse sendResponse = new S3UploadRequest(response, zip, this.httpClient, this.properties).send();
      if (sendResponse.getStatusLine().getStatusCode() == 200) {
        LOG.info("The support data has been sent successfully"); return;
      }
      String message = "Couldn't send S3 the support data: " + sendResponse.getStatusLine().getReasonPhrase() + ' ' + sendResponse.getStatusLine().getStatusCode();
      
      throw new IOException(message);
    }
    
    // Reached only when the signing request did not return 200.
    String message = "Couldn't get link from the Acme backend to send info: " + signedUrlResponse.getStatusLine().getReasonPhrase() + ' ' + signedUrlResponse.getStatusLine().getStatusCode();
    
    throw new IOException(message);
  }
  
  private void sendMetadataToFridge(@Nonnull JsonNode uploadResponse, @Nonnull SupportDataRequest request) {
    try {
      int statusCode = new FridgeMetadataRequest(uploadResponse, request, this.httpClient, this.jsonService, this.properties).send().getStatusLine().getStatusCode();
      // Only 201 counts as success; any other code becomes an IOException so the catch below logs
      // it.
      if (statusCode != 201) {
        throw new IOException("Did not receive status code 201 from Fridge, but got " + statusCode + "");
      }
      LOG.debug("Successfully sent metadata to Fridge");
    } catch (IOException e) {
      String message = "Couldn't send the metadata to Fridge: " + e.getMessage();
      LOG.debug(message, e);
    }
  }
}
