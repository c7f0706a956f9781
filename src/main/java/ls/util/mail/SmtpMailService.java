/*
 * Implements each mail operation by filling a template from EmailTemplates, wrapping it with an
 * optional footer in EmailBody, and handing the rendered text to SmtpMailer. Every public send
 * path ends in sendEmail, which reads the stored SMTP settings at send time. It also turns an
 * EmailException into a returned message rather than throwing, so callers compare the result with
 * STATUS_SUCCESS. Single-recipient operations go through sendSingleEmail. Bulk operations choose
 * between one shared message and one message per recipient. The administrator contact in invite
 * and verification mails is the base URL taken from ActivationManager's activation data on each
 * call.
 */
package ls.util.mail;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import licenseserver.repository.SettingsManager;
import ls.repository.model.Product;
import ls.repository.model.SeatPoolType;
import ls.web.form.SmtpSettingsForm;
import ls.service.notification.SeatPoolNotificationType;
import ls.support.ActivationManager;

import org.apache.commons.mail.EmailException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("smtpMailService")
public class SmtpMailService implements MailService, EmailTemplates {

  private static final Logger LOG = LoggerFactory.getLogger(SmtpMailService.class);

  private final SmtpMailer mailer;
  private final ActivationManager activationManager;
  private final SettingsManager settings;

  public SmtpMailService(SmtpMailer mailer, ActivationManager activationManager, SettingsManager settings) {
    this.mailer = mailer;
    this.activationManager = activationManager;
    this.settings = settings;
  }

  @Override
  public String inviteLicenseUsers(List<String> emails, String url, boolean jRebel, boolean xRebel, boolean android, String footer) {
    LOG.debug("inviteLicenseUsers() {} to {}", emails, url);
    // With sendAll set to true, all invitees appear together in the To list of one message.
    return sendEmail("Examplesoft License Server - Your activation Group URL", emails,
                     new EmailBody(buildInviteBody(url, jRebel, xRebel, android, getBaseUrl()), footer),
                     "invite_license_users", true);
  }

  @Override
  public String sendVerificationEmail(String email, Product product, String guid, String url, int validHours, String footer) {
    LOG.debug("sendVerificationEmail() {}, guid: {}, url: {}", email, guid, url);
    return sendSingleEmail("Examplesoft License Server - confirm device activation", email,
                           new EmailBody(buildVerificationBody(product, url, validHours, getBaseUrl()), footer),
                           "verification_email");
  }

  @Override
  public String sendExpirationNotification(SeatPoolType type, List<String> emails, String seatPoolName, String expirationDate, @Nullable String footer) {
    LOG.debug("sendExpirationNotification()");
    String productName = type.getDescription();
    EmailBody body = new EmailBody(
        String.format(EXPIRATION_TEMPLATE, productName, seatPoolName, expirationDate),
        footer);
    // The subject reuses the seat pool type's description, the same value as the first template
    // argument.
    return sendEmail(String.format("%s License will expire soon", productName), emails, body, "expiration_notification", true);
  }

  /**
   * Sends with the form it is given rather than the stored settings, so settings can be checked
   * before they are saved. Only an EmailException becomes "Connection failed"; other exceptions
   * propagate.
   */
  public String testConnection(SmtpSettingsForm form) {
    try {
      mailer.send(
          form,
          "SMTP Settings test email",
          Collections.singletonList("noreply@examplesoft.example"),
          "Please, kill me softly"
      );
      return STATUS_SUCCESS;
    } catch (EmailException e) {
      LOG.error("performConnectionTest failed ", e);
      return "Connection failed";
    }
  }

  /**
   * A false flag yields an empty string for that slot. For example, jRebel=true with the other two
   * flags false gives only the first quickstart line before the team URL.
   */
  private String buildInviteBody(String url, boolean jRebel, boolean xRebel, boolean android, String baseUrl) {
    return String.format(INVITE_TEMPLATE,
                         jRebel ? JREBEL_QUICKSTART_TEXT : "",
                         xRebel ? XREBEL_QUICKSTART_TEXT : "",
                         android ? ANDROID_QUICKSTART_TEXT : "",
                         url, baseUrl);
  }

  private String buildVerificationBody(Product product, String url, int validHours, String baseUrl) {
    return String.format(VERIFICATION_TEMPLATE,
                         product.getProductName(),
                         url, validHours, baseUrl);
  }

  @Override
  public String sendAllSeatsExhaustedNotification(SeatPoolNotificationType notification, List<String> emails, String footer) {
    LOG.debug("sendAllSeatsExhaustedNotification {}", notification);

    String subject = String.format("%s licenses have been exhausted", notification.getDescription());
    // Android pools use the template without a buy-URL slot, so the argument lists below must stay
    // aligned with the template chosen here.
    String template = notification.seatPoolType == SeatPoolType.JRebelForAndroid ? SEATS_EXHAUSTED_ANDROID_TEMPLATE : SEATS_EXHAUSTED_TEMPLATE;
    String body = notification.seatPoolType == SeatPoolType.JRebelForAndroid
        ? String.format(template, notification.getDescription())
        : String.format(template, notification.getDescription(), buildBuyUrl(notification.seatPoolType));

    // With sendAll set to false, each recipient gets a separate message. A failure stops the loop,
    // so with three addresses and an error on the second, the first has already been sent and the
    // third is skipped.
    return sendEmail(subject, emails, new EmailBody(body, footer), "notify_seats_exhausted", false);
  }

  @Override
  public String sendSeatsExhaustedSoonNotification(SeatPoolNotificationType notification, int seatsLeft, List<String> emails, String footer) {
    LOG.debug("sendSeatsExhaustedSoonNotification {}", notification);

    // The plural suffix is empty only for exactly one seat. For example, 1 gives "1 seat left",
    // while 0 or 2 give "seats".
    String subject = String.format(
        "%s licenses are nearly exhausted (%d seat%s left)",
        notification.getDescription(), seatsLeft, seatsLeft == 1 ? "" : "s");

    String template = notification.seatPoolType == SeatPoolType.JRebelForAndroid ? SEATS_EXHAUSTED_SOON_ANDROID_TEMPLATE : SEATS_EXHAUSTED_SOON_TEMPLATE;
    String body = notification.seatPoolType == SeatPoolType.JRebelForAndroid
        ? String.format(template, notification.getDescription(), seatsLeft)
        : String.format(template, notification.getDescription(), seatsLeft, buildBuyUrl(notification.seatPoolType));

    return sendEmail(subject, emails, new EmailBody(body, footer), "notify_seats_exhausted_soon", false);
  }

  @Override
  public String sendOldJavaNotification(List<String> emails, String javaVersion, @Nullable String footer) {
    LOG.debug("sendOldJavaNotification()");
    return sendEmail("Examplesoft License Server - Java version upgrade recommended", emails,
                     new EmailBody(String.format(OLD_JAVA_TEMPLATE, javaVersion), footer),
                     "java_update_warning", true);
  }

  @Override
  public String sendTeamLeadInvite(String email, String linkUrl, String teamName, String footer) {
    LOG.debug("sendTeamLeadInvite()");
    return sendSingleEmail("Create your Examplesoft License Server account", email,
                           new EmailBody(String.format(TEAM_LEAD_INVITE_TEMPLATE, teamName, linkUrl), footer),
                           "team_lead_invite");
  }

  @Override
  public String sendTeamLeadTeamAdded(String email, String linkUrl, String teamName) {
    LOG.debug("sendTeamLeadTeamAdded {}", email);
    return sendSingleEmail("Examplesoft License Server - new team assigned to you", email,
                           new EmailBody(String.format(TEAM_LEAD_ADDED_TEMPLATE, teamName, linkUrl), linkUrl),
                           "team_lead_team_added");
  }

  @Override
  public String sendPasswordResetLink(String email, String link, String footer) {
    LOG.debug("sendPasswordResetLink {}", email);
    return sendSingleEmail("Examplesoft License Server - reset your password", email,
                           new EmailBody(String.format(PASSWORD_RESET_TEMPLATE, link), footer),
                           "password_reminder");
  }

  /**
   * Read fresh on each call, so a changed base URL appears in the next mail.
   */
  private String getBaseUrl() {
    return activationManager.getActivationData().getBaseUrl();
  }

  /**
   * RebelSuite gets an empty string, so its sentence ends after "licenses". Any other pool type
   * uses the URL name of the first product in its list, which needs that list to hold at least one
   * entry.
   */
  private String buildBuyUrl(SeatPoolType specificProduct) {
    if (SeatPoolType.RebelSuite == specificProduct) {
      return "";
    }
    else {
      return String.format(BUY_URL_TEMPLATE, specificProduct.getProducts().get(0).getUrlName());
    }
  }

  private String sendSingleEmail(String subject, String email, EmailBody body, String emailType) {
    // Wraps the single address in a one-element list and uses sendAll, so exactly one message is
    // sent.
    return sendEmail(subject, Collections.singletonList(email), body, emailType, true);
  }

  /**
   * Sends one message addressed to all recipients when {@code sendAll} is true,
   * otherwise one separate message per recipient.
   */
  private String sendEmail(String subject, List<String> emails, EmailBody body, String emailType, boolean sendAll) {
    try {
      // The body is rendered once and the same text is reused for every per-recipient message.
      String message = body.render();
      // Settings are read on each send, so saved SMTP changes apply immediately.
      SmtpSettingsForm settingsForm = settings.getSmtpSettings();

      if (sendAll) {
        mailer.send(settingsForm, subject, emails, message);
      }
      else {
        for (String email : emails) {
          mailer.send(settingsForm, subject, Collections.singletonList(email), message);
        }
      }
      return STATUS_SUCCESS;
    } catch (final EmailException e) {
      LOG.warn("failed to send {} email: {}", emailType, e.getMessage());
      // The returned text embeds the exception's string form, while the log records only its
      // message. Exceptions other than EmailException are not caught here.
      return "Error while using SMTP service: " + e;
    }
  }


}
