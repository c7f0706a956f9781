/*
 * Chooses which of two injected MailService beans handles outgoing mail. The choice is made on
 * every call from a settings flag, so a change to that setting takes effect without recreating the
 * selector.
 */
package ls.util.mail;

import licenseserver.repository.SettingsManager;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MailServiceSelector {

  private final MailService ztMailService;
  private final MailService smtpMailService;
  private final SettingsManager settings;

  public MailServiceSelector(
      @Qualifier("ztMailService") MailService ztMailService,
      @Qualifier("smtpMailService") MailService smtpMailService,
      SettingsManager settings) {
    this.ztMailService = ztMailService;
    this.smtpMailService = smtpMailService;
    this.settings = settings;
  }

  /**
   * A true flag returns the bean qualified as ztMailService, and a false flag returns the SMTP
   * implementation.
   */
  public MailService select() {
    return settings.shouldUseZtMailService()
        ? ztMailService
        : smtpMailService;
  }
}
