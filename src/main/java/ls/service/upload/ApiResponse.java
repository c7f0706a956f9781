package ls.service.upload;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ls.support.SupportConstants;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;

/**
 * Status line and body of a response, read fully so the connection is released.
 */
public class ApiResponse
{
  private final StatusLine statusLine;
  private final String body;
  
  ApiResponse(@Nonnull HttpResponse response) throws IOException
  {
    this.statusLine = response.getStatusLine();
    this.body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), SupportConstants.UTF8_CHARSET);
  }
  
  @Nonnull
  public StatusLine getStatusLine() {
    return this.statusLine;
  }
  
  @Nullable
  public String getBody() {
    return this.body;
  }
}
