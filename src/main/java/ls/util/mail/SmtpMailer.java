/*
 * Builds and sends one plain-text message through Commons Email using the settings in an
 * SmtpSettingsForm. Each send call gets a fresh SimpleEmail from createEmail, which applies
 * encryption, port, login, host, timeouts and sender. send then adds the subject, trimmed
 * recipients and body before sending. Failures reach the caller as EmailException.
 */
package ls.util.mail;

import java.util.Collections;
import java.util.List;

import javax.mail.internet.InternetAddress;

import ls.web.form.SmtpSettingsForm;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.apache.commons.validator.routines.EmailValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SmtpMailer {

  private static final Logger LOG = LoggerFactory.getLogger(SmtpMailer.class);

  private SimpleEmail createEmail(SmtpSettingsForm settingsForm) {
    SimpleEmail email = new SimpleEmail();

    // Unset SSL or STARTTLS flags count as false.
    boolean ssl = ObjectUtils.defaultIfNull(settingsForm.getSsl(), false);
    boolean tls = ObjectUtils.defaultIfNull(settingsForm.getTls(), false);

    email.setSSLOnConnect(ssl);
    email.setStartTLSEnabled(tls);

    // The port goes to the SSL port setting when SSL-on-connect is enabled and to the plain SMTP
    // port otherwise. A null port leaves the library default in place.
    if (settingsForm.getPort() != null) {
      if (ssl) {
        email.setSslSmtpPort(settingsForm.getPort().toString());
      }
      else {
        email.setSmtpPort(settingsForm.getPort());
      }
    }

    // Authentication is configured only when a user name is present; the password is passed as
    // given.
    if (StringUtils.isNotEmpty(settingsForm.getUser())) {
      email.setAuthentication(settingsForm.getUser(), settingsForm.getPassword());
    }

    email.setHostName(settingsForm.getHost());

    // Connect and read timeouts are both 8000 ms.
    email.setSocketConnectionTimeout(8000);
    email.setSocketTimeout(8000);

    // Falls back to a default sender address when the configured one is not valid.
    try {
      // A missing or invalid configured address is replaced by a fixed no-reply address, and the
      // chosen address becomes both From and Reply-To.
      String replyTo = EmailValidator.getInstance().isValid(settingsForm.getFrom()) ? settingsForm.getFrom() : "noreply@examplesoft.example";
      email.setFrom(replyTo);
      email.setReplyTo(Collections.singleton(new InternetAddress(replyTo)));
    } catch (Exception ex) {
      LOG.warn("Exception: \"{}\", when trying to set the email fields", ex.getMessage());
    }

    return email;
  }

  public void send(SmtpSettingsForm settingsForm, String subject, List<String> emails, String message) throws EmailException {
    SimpleEmail email = createEmail(settingsForm);
    email.setSubject(subject);

    for (String recipient : emails) {
      // Each recipient is trimmed before being added, so surrounding whitespace from stored lists
      // is removed.
      email.addTo(recipient.trim());
    }

    email.setContent(message, "text/plain");

    LOG.info("Sending email - subject: '{}' from: {} to: {}",
        email.getSubject(), email.getFromAddress(), email.getToAddresses());

    email.send();
  }
}
