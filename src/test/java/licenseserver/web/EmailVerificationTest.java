package licenseserver.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import ls.AgentTest;
import ls.repository.model.LicenseServerUser;
import ls.service.DomainVerificationService;
import ls.service.license.SignatureVerifier;

import org.junit.Test;
import org.mockito.MockedStatic;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class EmailVerificationTest extends AgentTest
{
  @Autowired
  private DomainVerificationService domains;

  @Test
  public void newUserIsPendingUntilTheMailedLinkConfirmsTheClient() throws Exception
  {
    // A licensed server with example.com whitelisted. A first lease for an address there stays
    // pending until the mailed link is followed.
    license(5);
    whitelist("example.com");
    GreenMail mail = startMailServer();
    // The static mock lasts only for this block, and closing it restores SignatureVerifier.
    try (MockedStatic<SignatureVerifier> signature = signatureAccepted())
    {
      assertThat(statusOf(agent("/jrebel/leases", "g1", "ada@example.com"))).isEqualTo("REBEL_CLIENT_PENDING");
      // Wait up to 10 seconds for exactly one message.
      assertThat(mail.waitForIncomingEmail(10000, 1)).isTrue();
      MimeMessage message = mail.getReceivedMessages()[0];
      assertThat(message.getAllRecipients()[0].toString()).isEqualTo("ada@example.com");
      // The activation code is read from the first activation link in the mail body.
      Matcher link = Pattern.compile("/rebel-client/activate/([A-Za-z0-9_-]+)").matcher(GreenMailUtil.getBody(message));
      assertThat(link.find()).isTrue();
      assertThat(statusOf(get("/api/rebel-client/state/g1"))).isEqualTo("REBEL_CLIENT_PENDING");
      // Asking again before the link is followed still gives pending.
      assertThat(statusOf(agent("/jrebel/leases", "g1", "ada@example.com"))).isEqualTo("REBEL_CLIENT_PENDING");

      mvc.perform(get("/rebel-client/activate/" + link.group(1)))
          .andExpect(status().isOk())
          .andExpect(view().name("email_confirmation/common"))
          .andExpect(model().attribute("title", "Email verification successful!"));
      assertThat(statusOf(get("/api/rebel-client/state/g1"))).isEqualTo("REBEL_CLIENT_CONFIRMED");
      // An unknown GUID reports timed out rather than an error.
      assertThat(statusOf(get("/api/rebel-client/state/unknown"))).isEqualTo("REBEL_CLIENT_TIMED_OUT");
      assertThat(statusOf(agent("/jrebel/leases", "g1", "ada@example.com"))).isEqualTo("SUCCESS");
    }
    finally
    {
      // The mail server is stopped and SMTP settings are reset even when an assertion fails, so
      // later tests send no mail to it.
      mail.stop();
      settings.resetSmtpSettings();
    }
  }

  @Test
  public void whitelistedDomainsAreManagedThroughTheApi() throws Exception
  {
    LicenseServerUser admin = users.findByEmail("admin@example.com");
    // Enabling with no domain on the list is refused and leaves the whitelist off.
    mvc.perform(api(post("/api/whitelisted-domains/enabled"), admin, "{\"enabled\":true}"))
        .andExpect(status().isBadRequest());
    assertThat(domains.isEnabled()).isFalse();

    mvc.perform(api(post("/api/whitelisted-domains"), admin, "{\"domain\":\"example.com\"}")).andExpect(status().isOk());
    mvc.perform(api(get("/api/whitelisted-domains"), admin, null))
        .andExpect(jsonPath("$.list[0].domain").value("example.com"))
        .andExpect(jsonPath("$.list[0].createdBy").value("admin@example.com"));
    // Adding the first domain turns the whitelist on by itself.
    mvc.perform(api(get("/api/whitelisted-domains/enabled"), admin, null)).andExpect(jsonPath("$.enabled").value(true));

    mvc.perform(api(post("/api/whitelisted-domains/enabled"), admin, "{\"enabled\":false}")).andExpect(status().isOk());
    assertThat(domains.isEnabled()).isFalse();
    mvc.perform(api(post("/api/whitelisted-domains/enabled"), admin, "{\"enabled\":true}")).andExpect(status().isOk());
    assertThat(domains.isEnabled()).isTrue();

    mvc.perform(api(delete("/api/whitelisted-domains"), admin, "{\"domain\":\"example.com\"}")).andExpect(status().isOk());
    mvc.perform(api(get("/api/whitelisted-domains"), admin, null)).andExpect(jsonPath("$.list").isEmpty());
    // Removing the last domain turns the whitelist off again.
    assertThat(domains.isEnabled()).isFalse();
  }

  private static MockHttpServletRequestBuilder api(MockHttpServletRequestBuilder request, LicenseServerUser user, String body)
  {
    request.with(as(user)).with(csrf()).accept(MediaType.APPLICATION_JSON);
    // A null body sends no content type and no content.
    return body == null ? request : request.contentType(MediaType.APPLICATION_JSON).content(body);
  }
}
