package ls.util.mail;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import licenseserver.repository.SystemSettingsRepository;
import ls.ApplicationTest;
import ls.TestServer;
import ls.repository.model.LicenseServerUser;

import org.hamcrest.Matchers;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Mail through the maker's mail service (answered by the stand-in of TestServer), as the settings page tests it.
 * Mail over SMTP to a local GreenMail is covered by the password reset and settings tests.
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

  private LicenseServerUser admin() throws Exception {
    LicenseServerUser admin = users.findByEmail("admin@example.com");
    return admin != null ? admin : activateWithAdmin();
  }
}
