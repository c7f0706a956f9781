package ls.util.mail;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import licenseserver.repository.SettingsManager;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.Product;
import ls.repository.model.SeatPoolType;
import ls.service.notification.SeatPoolNotificationType;
import ls.support.ActivationManager;
import ls.util.HttpUtils;
import ls.util.JsonService;
import ls.web.form.SmtpSettingsForm;

import org.apache.commons.mail.EmailException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.PropertyResolver;
import org.springframework.stereotype.Service;

/**
 * Sends the same emails as {@link SmtpMailService}, but hands them to the vendor's mail service
 * ({@code POST ${api-host}/v1/license-server/mail}) instead of an SMTP server.
 */
@Service("ztMailService")
public class ZtMailService implements MailService {

  private static final Logger LOG = LoggerFactory.getLogger(ZtMailService.class);

  private final ZtMailer mailer;
  private final MailService delegate;

  public ZtMailService(HttpClient httpClient, JsonService json, PropertyResolver properties,
                       SystemSettingsRepository internalStorage, ActivationManager activationManager, SettingsManager settings) {
    // The mailer must exist first: the SMTP service is built around it, so every email keeps its
    // SMTP content but is posted over HTTP.
    this.mailer = new ZtMailer(httpClient, json, properties, internalStorage);
    this.delegate = new SmtpMailService(mailer, activationManager, settings);
  }

  /**
   * Sends a real email with null settings, which ZtMailer ignores. Failures are logged and
   * returned as "Connection failed", not thrown.
   */
  public String testConnection() {
    try {
      mailer.send(null, "ZT Mail Service test email", Collections.singletonList("noreply@examplesoft.example"),
                  "Please, kill me softly");
      return STATUS_SUCCESS;
    } catch (EmailException e) {
      LOG.error("performConnectionTest failed ", e);
      return "Connection failed";
    }
  }

  @Override
  public String inviteLicenseUsers(List<String> emails, String url, boolean jRebel, boolean xRebel, boolean android, String footer) {
    return delegate.inviteLicenseUsers(emails, url, jRebel, xRebel, android, footer);
  }

  @Override
  public String sendVerificationEmail(String email, Product product, String guid, String url, int validHours, String footer) {
    return delegate.sendVerificationEmail(email, product, guid, url, validHours, footer);
  }

  @Override
  public String sendExpirationNotification(SeatPoolType type, List<String> emails, String seatPoolName, String expirationDate, @Nullable String footer) {
    return delegate.sendExpirationNotification(type, emails, seatPoolName, expirationDate, footer);
  }

  @Override
  public String sendAllSeatsExhaustedNotification(SeatPoolNotificationType notification, List<String> emails, String footer) {
    return delegate.sendAllSeatsExhaustedNotification(notification, emails, footer);
  }

  @Override
  public String sendSeatsExhaustedSoonNotification(SeatPoolNotificationType notification, int seatsLeft, List<String> emails, String footer) {
    return delegate.sendSeatsExhaustedSoonNotification(notification, seatsLeft, emails, footer);
  }

  @Override
  public String sendOldJavaNotification(List<String> emails, String javaVersion, @Nullable String footer) {
    return delegate.sendOldJavaNotification(emails, javaVersion, footer);
  }

  @Override
  public String sendTeamLeadInvite(String email, String url, String teamName, String footer) {
    return delegate.sendTeamLeadInvite(email, url, teamName, footer);
  }

  @Override
  public String sendTeamLeadTeamAdded(String email, String url, String teamName) {
    return delegate.sendTeamLeadTeamAdded(email, url, teamName);
  }

  @Override
  public String sendPasswordResetLink(String email, String url, String footer) {
    return delegate.sendPasswordResetLink(email, url, footer);
  }

  /**
   * Posts {"guid", "to", "subject", "body"} as JSON; the SMTP settings are not used.
   */
  private static class ZtMailer extends SmtpMailer {

    private final HttpClient httpClient;
    private final JsonService json;
    private final PropertyResolver properties;
    private final SystemSettingsRepository internalStorage;

    ZtMailer(HttpClient httpClient, JsonService json, PropertyResolver properties, SystemSettingsRepository internalStorage) {
      this.httpClient = httpClient;
      this.json = json;
      this.properties = properties;
      this.internalStorage = internalStorage;
    }

    @Override
    public void send(SmtpSettingsForm settingsForm, String subject, List<String> emails, String message) throws EmailException {
      // The server's guid is created on first use if it does not exist yet.
      ObjectNode mail = json.newObjectNode()
          .put("guid", internalStorage.getOrCreateGuid())
          .put("subject", subject)
          .put("body", message);
      mail.set("to", json.toJsonNode(emails));

      // Throws IllegalArgumentException when api-host cannot be resolved. That is not an
      // EmailException, so callers that catch only EmailException do not catch it.
      HttpPost post = new HttpPost(properties.resolveRequiredPlaceholders("${api-host}/v1/license-server/mail"));
      post.setEntity(new StringEntity(mail.toString(), ContentType.APPLICATION_JSON));
      // A 30-second timeout, so a slow mail service does not block the caller indefinitely.
      post.setConfig(HttpUtils.buildRequestConfig(30, TimeUnit.SECONDS));

      LOG.info("Sending email through ZT Mail Service - subject: '{}' to: {}", subject, emails);
      // res stays null if execute throws, and the finally block handles both cases.
      HttpResponse res = null;
      try {
        res = httpClient.execute(post);
        int code = res.getStatusLine().getStatusCode();
        // Only 2xx counts as sent. For example, 204 passes, while 301, 404 and 500 throw.
        if (code / 100 != 2) {
          throw new EmailException("ZT Mail Service responded with " + res.getStatusLine());
        }
      } catch (IOException e) {
        // I/O failures are wrapped, so callers only see EmailException.
        throw new EmailException(e);
      } finally {
        HttpUtils.consumeQuietly(res);
      }
    }
  }
}
