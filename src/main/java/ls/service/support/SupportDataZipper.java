/*
 * Builds the support archive as a temporary file, compressed at the best level: first a comment
 * entry with the subject, then a properties entry with the metadata, then one entry per
 * attachment. The returned file stays on disk for the caller to delete, as SupportDataUploader
 * does. Each entry is copied through addEntry, which closes both the source stream and the entry.
 */
package ls.service.support;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SupportDataZipper
{
  private static final Logger LOG = LoggerFactory.getLogger(SupportDataZipper.class);
  private static final int BUFFER_SIZE = 65535;
  private static final String COMMENT_ENTRY = "comment.txt";
  private static final String METADATA_ENTRY = "metadata.properties";
  
  @Nonnull
  @SneakyThrows
  public File createZip(@Nonnull SupportDataRequest request)
  {
    ZipOutputStream zip = null;
    try
    {
      File tempFile = File.createTempFile("support-data-zip", ".tmp");
      LOG.debug("Using {} as temp file", tempFile);
      zip = new ZipOutputStream(new FileOutputStream(tempFile));
      zip.setMethod(ZipOutputStream.DEFLATED);
      zip.setLevel(Deflater.BEST_COMPRESSION);
      
      addComment(zip, request);
      addMetadata(zip, request);
      addAttachments(zip, request);
      
      return tempFile;
    } finally {
      // Closing writes the archive's central directory; without it the file would not be a
      // readable zip.
      IOUtils.closeQuietly(zip);
    }
  }
  
  private void addAttachments(ZipOutputStream zip, SupportDataRequest request)
    throws FileNotFoundException
  {
    for (File remoteLog : request.getAttachments())
    {
      BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(remoteLog), BUFFER_SIZE);
      // Entries are named by file name only, so two attachments with the same name from different
      // directories make putNextEntry throw ZipException.
      addEntry(remoteLog.getName(), bufferedInputStream, zip);
    }
  }
  
  private void addComment(ZipOutputStream zip, SupportDataRequest request) throws UnsupportedEncodingException {
    String subjectString = request.getSubject();
    // The subject is stored as UTF-8 bytes.
    addEntry(COMMENT_ENTRY, new ByteArrayInputStream(subjectString.getBytes("UTF-8")), zip);
  }
  
  @SneakyThrows
  private void addMetadata(ZipOutputStream zip, SupportDataRequest request) {
    Properties metadataProps = new Properties();
    for (Map.Entry<String, String> entry : request.buildMetadata().entrySet()) {
      // Trimming turns null values into empty strings, which Properties needs because it rejects
      // null values.
      metadataProps.put(entry.getKey(), StringUtils.trimToEmpty(entry.getValue()));
    }
    ByteArrayOutputStream metadataStream = new ByteArrayOutputStream();
    // store writes ISO 8859-1 with escapes, and because Properties is hash-based, the map's
    // insertion order is not kept in the file.
    metadataProps.store(metadataStream, "");
    addEntry(METADATA_ENTRY, new ByteArrayInputStream(metadataStream.toByteArray()), zip);
  }
  
  @SneakyThrows
  private void addEntry(@Nonnull String entryName, @Nonnull InputStream in, ZipOutputStream zip) {
    ZipEntry zipEntry = new ZipEntry(entryName);
    zip.putNextEntry(zipEntry);
    
    int bytesRead;
    try
    {
      byte[] buffer = new byte[BUFFER_SIZE];
      
      // copying stops early when the thread is interrupted
      while (((bytesRead = in.read(buffer)) > 0) && (!Thread.currentThread().isInterrupted())) {
        zip.write(buffer, 0, bytesRead);
      }
    } finally {
      // The source stream is closed here even when copying fails, so callers never close it
      // themselves.
      IOUtils.closeQuietly(in);
    }
    // After an interrupt the entry is still closed, holding only the bytes copied so far.
    zip.closeEntry();
  }
}
