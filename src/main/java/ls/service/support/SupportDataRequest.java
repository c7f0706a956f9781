/*
 * Carries one support submission: a subject, an optional reply email, the files to attach, and the
 * sources for the metadata that describes the installation. SupportDataZipper reads the subject,
 * the attachments and buildMetadata to build the archive.
 */
package ls.service.support;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import licenseserver.repository.SystemSettingsRepository;
import ls.support.ActivationData;
import ls.support.ActivationManager;
import ls.support.VersionInfo;

public class SupportDataRequest
{
  private final String subject;
  private final String email;
  private final List<File> attachments;
  private final ActivationManager activationManager;
  private final SystemSettingsRepository installation;
  
  public SupportDataRequest(@Nonnull String subject, @Nullable String email, @Nonnull List<File> attachments, ActivationManager activationManager, SystemSettingsRepository installation)
  {
    this.subject = subject;
    this.email = email;
    this.attachments = attachments;
    this.activationManager = activationManager;
    this.installation = installation;
  }
  
  @Nonnull
  public String getSubject() {
    return this.subject;
  }
  
  @Nullable
  public String getEmail() {
    return this.email;
  }
  
  @Nonnull
  public List<File> getAttachments() {
    // Returns a copy, so callers cannot change the list this request holds.
    return new ArrayList<>(this.attachments);
  }
  
  @Nonnull
  public Map<String, String> buildMetadata() {
    // The map keeps insertion order. Values may be null, for example when no email was given, and
    // the zipper turns nulls into empty strings.
    Map<String, String> metadata = new LinkedHashMap<>();
    // Activation data is fetched again on each call rather than cached.
    ActivationData activationData = this.activationManager.getActivationData();
    metadata.put("activation-name", activationData.getFullName());
    metadata.put("organization", activationData.getCompany());
    metadata.put("activation-email", activationData.getEmail());
    metadata.put("email", this.email);
    
    metadata.put("product_version", VersionInfo.getVersion());
    metadata.put("guid", this.installation.getOrCreateGuid());
    
    return metadata;
  }
}
