package ls.util.mail;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import licenseserver.repository.SystemSettingsRepository;
import ls.ApplicationTest;
import ls.TestServer;
import ls.repository.model.LicenseServerUser;

import org.hamcrest.Matchers;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Mail as the settings page sets it up: the maker's mail service (answered by the stand-in of TestServer)
 * and an SMTP server (a local GreenMail).
 */
public class MailDeliveryTest extends ApplicationTest {

  @Autowired
  private SystemSettingsRepository installation;

  @Test
  public void ztMailServiceTestMailArrivesAtTheStandIn() throws Exception {
    File folder = TestServer.VENDOR.folder();
    List<String> before = Arrays.asList(folder.list());

    mvc.perform(post("/settings/smtp/testzt").with(as(admin())).with(csrf()))
        .andExpect(jsonPath("$.html", Matchers.containsString("Connection succeeded.")));

    List<String> mails = new ArrayList<>();
    for (File file : folder.listFiles((dir, name) -> name.startsWith("mail-") && !before.contains(name))) {
      String mail = new String(Files.readAllBytes(file.toPath()), UTF_8);
      if (mail.contains("\"subject\":\"ZT Mail Service test email\"")) {
        mails.add(mail);
      }
    }
    assertThat(mails).hasSize(1);
    assertThat(mails.get(0)).contains("\"guid\":\"" + installation.getOrCreateGuid() + "\"", "\"to\":[\"noreply@examplesoft.example\"]");
  }

  @Test
  public void passwordResetMailGoesThroughTheStoredSmtpSettings() throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    smtp.start();
    try {
      LicenseServerUser admin = admin();
      mvc.perform(post("/settings/smtp").with(as(admin)).with(csrf()).param("host", "127.0.0.1")
          .param("port", Integer.toString(port)).param("from", "ls@example.com"))
          .andExpect(redirectedUrl("/settings/smtp"));

      mvc.perform(post("/user/forgot-password").with(csrf()).param("email", "admin@example.com"))
          .andExpect(redirectedUrl("/login"));

      assertThat(smtp.waitForIncomingEmail(10000, 1)).isTrue();
      MimeMessage mail = smtp.getReceivedMessages()[smtp.getReceivedMessages().length - 1];
      assertThat(mail.getSubject()).isEqualTo("Examplesoft License Server - reset your password");
      assertThat(mail.getFrom()[0].toString()).isEqualTo("ls@example.com");
      assertThat(mail.getRecipients(Message.RecipientType.TO)[0].toString()).isEqualTo("admin@example.com");
      assertThat(GreenMailUtil.getBody(mail)).contains("/user/reset-password/");
    } finally {
      smtp.stop();
    }
  }

  private LicenseServerUser admin() throws Exception {
    LicenseServerUser admin = users.findByEmail("admin@example.com");
    return admin != null ? admin : activateWithAdmin();
  }
}
