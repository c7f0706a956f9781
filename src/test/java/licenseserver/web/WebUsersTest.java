package licenseserver.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.is;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.mail.internet.MimeMessage;

import licenseserver.repository.SystemSettingsRepository;
import ls.ApplicationTest;
import ls.repository.model.AccessGroup;
import ls.repository.model.AccessGroupManager;
import ls.repository.model.LicenseServerUser;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Password reset by mail, and the management of web users with their invitations, mailed to a local SMTP server.
 */
public class WebUsersTest extends ApplicationTest {

  /**
   * Static, so one server serves the whole class. The setup starts it once, and it is stopped
   * after all tests.
   */
  private static GreenMail smtp;

  @Resource
  private SystemSettingsRepository systemSettings;

  private LicenseServerUser admin;

  @AfterClass
  public static void stopSmtp() {
    smtp.stop();
  }

  @Before
  public void setUp() throws Exception {
    // Activation happens once. Later tests find the server ready and reuse its admin and SMTP
    // server.
    if (!activationManager.isReady()) {
      activateWithAdmin();
      smtp = startMailServer();
      settings.markMailServerSettingsSaved();
    }
    // Read again in every test, since a test may change the admin's row.
    admin = users.findByEmail("admin@example.com");
  }

  @Test
  public void resetLinkByMailSetsNewPasswordOnceAndExpiresAfter48Hours() throws Exception {
    LicenseServerUser user = createUser("dev@example.com", "password123", roles.findTeamLead());
    mvc.perform(get("/user/forgot-password")).andExpect(status().isOk());
    mvc.perform(post("/user/forgot-password").with(csrf()).param("email", "dev@example.com"))
        .andExpect(redirectedUrl("/login")).andExpect(flash().attribute("success", containsString("email will be sent")));
    String token = linkIn(mailTo("dev@example.com"), "/user/reset-password/");

    mvc.perform(get("/user/reset-password/" + token)).andExpect(status().isOk())
        .andExpect(model().attribute("passwordResetForm", hasProperty("email", is("dev@example.com"))));
    // A short password is refused with 400, and the token still works for the next submit.
    mvc.perform(resetForm(token, "short", "short")).andExpect(status().isBadRequest());
    mvc.perform(resetForm(token, "new-password-1", "new-password-1"))
        .andExpect(redirectedUrl("/login")).andExpect(flash().attribute("success", containsString("Password successfully reset")));
    assertThat(users.findByEmail("dev@example.com").isValidPassword("new-password-1")).isTrue();
    mvc.perform(post("/login").with(csrf()).param("email", "dev@example.com").param("password", "new-password-1")).andExpect(redirectedUrl("/"));

    // a used link is refused, on the page and on submit
    mvc.perform(get("/user/reset-password/" + token)).andExpect(redirectedUrl("/login")).andExpect(flash().attribute("error", containsString("expired")));
    // The submit is refused too, and the password set before still holds.
    mvc.perform(resetForm(token, "other-password", "other-password")).andExpect(redirectedUrl("/login"));
    assertThat(users.findByEmail("dev@example.com").isValidPassword("new-password-1")).isTrue();

    // a link of the current request, made 49 hours ago
    mvc.perform(post("/user/forgot-password").with(csrf()).param("email", "dev@example.com")).andExpect(redirectedUrl("/login"));
    // Read again to get the password link id that the new request gave the user.
    user = users.findById(user.getId());
    // 49 hours back passes the 48-hour limit by one hour: made = now − 176,400,000 ms.
    long made = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(49);
    // Built as the reset links are: "reset|id|linkId|millis" encrypted with the stored AES key.
    // Only its age makes it expire.
    String expired = systemSettings.getAesKey().encrypt(String.format("reset|%s|%s|%s", user.getId(), user.getPasswordLinkId(), made));
    mvc.perform(get("/user/reset-password/" + expired)).andExpect(redirectedUrl("/login")).andExpect(flash().attribute("error", containsString("expired")));
    mvc.perform(resetForm(expired, "other-password", "other-password")).andExpect(redirectedUrl("/login"));
    assertThat(users.findByEmail("dev@example.com").isValidPassword("new-password-1")).isTrue();
  }

  private MockHttpServletRequestBuilder resetForm(String token, String password, String confirm) {
    return post("/user/reset-password").with(csrf()).param("token", token).param("email", "dev@example.com")
        .param("password", password).param("confirmPassword", confirm);
  }

  @Test
  public void adminCreatesEditsAndDeletesUsers() throws Exception {
    mvc.perform(get("/settings/users").with(as(admin))).andExpect(status().isOk());
    mvc.perform(get("/settings/user").with(as(admin))).andExpect(status().isOk());
    long adminRole = roles.findAdministrator().getId();
    long leadRole = roles.findTeamLead().getId();
    mvc.perform(newUser("Second@Example.com", leadRole)).andExpect(redirectedUrl("/settings/users"));
    LicenseServerUser second = users.findByEmail("second@example.com");
    assertThat(second.getRole().getId()).isEqualTo(leadRole);
    mvc.perform(newUser("second@example.com", leadRole)).andExpect(status().isBadRequest())
        .andExpect(model().attributeHasFieldErrors("userForm", "email"));
    // The new user can log in at once with the password given.
    mvc.perform(post("/login").with(csrf()).param("email", "second@example.com").param("password", "password123")).andExpect(redirectedUrl("/"));

    // the only administrator can neither leave the role nor be deleted, also not by themselves
    mvc.perform(get("/settings/user/" + admin.getId()).with(as(admin))).andExpect(status().isOk());
    // The only administrator's role change fails on roleId.
    mvc.perform(editRole(admin.getId(), leadRole)).andExpect(status().isBadRequest())
        .andExpect(model().attributeHasFieldErrors("userEditForm", "roleId"));
    mvc.perform(delete(admin.getId())).andExpect(flash().attribute("error", containsString("last user")));

    // With a second administrator, deleting the first is refused only as deleting oneself.
    mvc.perform(editRole(second.getId(), adminRole)).andExpect(redirectedUrl("/settings/users"));
    assertThat(users.findById(second.getId()).isAdmin()).isTrue();
    mvc.perform(delete(admin.getId())).andExpect(flash().attribute("error", "Cannot delete self."));
    mvc.perform(delete(second.getId())).andExpect(flash().attribute("success", "User deleted."));
    assertThat(users.findById(second.getId())).isNull();
    assertThat(users.findById(admin.getId())).isNotNull();
  }

  private MockHttpServletRequestBuilder newUser(String email, long roleId) {
    return post("/settings/user").with(csrf()).with(as(admin)).param("email", email)
        .param("password", "password123").param("confirmPassword", "password123").param("roleId", String.valueOf(roleId));
  }

  private MockHttpServletRequestBuilder editRole(long id, long roleId) {
    return post("/settings/user/").with(csrf()).with(as(admin)).param("id", String.valueOf(id)).param("roleId", String.valueOf(roleId));
  }

  private MockHttpServletRequestBuilder delete(long id) {
    return post("/settings/user/" + id + "/delete").with(csrf()).with(as(admin));
  }

  @Test
  public void pendingTeamLeadGetsAtMostFiveInvitesAndActivatesThroughTheLink() throws Exception {
    LicenseServerUser lead = new LicenseServerUser("lead@example.com", users.generateToken());
    lead.setRole(roles.findTeamLead());
    lead.setPending(true);
    users.saveUser(lead);
    AccessGroup team = new AccessGroup();
    team.setName("Team A");
    team.generateAuthToken();
    db.save(team);
    AccessGroupManager manager = new AccessGroupManager(lead);
    manager.setGroup(team);
    db.save(manager);
    String invite = "/settings/user/" + lead.getId() + "/invite";

    // Five invites succeed. The sixth fails and sends no mail, so exactly five arrive.
    for (int i = 0; i < 5; i++) {
      mvc.perform(post(invite).with(csrf()).with(as(admin))).andExpect(flash().attribute("success", containsString("lead@example.com")));
    }
    mvc.perform(post(invite).with(csrf()).with(as(admin))).andExpect(flash().attribute("error", containsString("failed")));
    assertThat(smtp.getReceivedMessagesForDomain("lead@example.com")).hasSize(5);
    // The link is taken from the latest of the five mails.
    String token = linkIn(mailTo("lead@example.com"), "/user/activation/");

    mvc.perform(get("/user/activation/" + token)).andExpect(status().isOk());
    // A short password fails on the password field and leaves the link usable.
    mvc.perform(post("/user/activation/" + token).with(csrf()).param("email", "lead@example.com").param("password", "short").param("confirmPassword", "short"))
        .andExpect(status().isBadRequest()).andExpect(model().attributeHasFieldErrors("userForm", "password"));
    // The session keeps the login that activation gives, which the profile page then shows.
    MockHttpSession session = new MockHttpSession();
    mvc.perform(post("/user/activation/" + token).with(csrf()).session(session).param("email", "lead@example.com")
        .param("password", "lead-password").param("confirmPassword", "lead-password")).andExpect(redirectedUrl("/"));
    mvc.perform(get("/my-profile").session(session)).andExpect(status().isOk());
    LicenseServerUser activated = users.findByEmail("lead@example.com");
    assertThat(activated.isPending()).isFalse();
    assertThat(activated.isValidPassword("lead-password")).isTrue();
    // Afterwards the link no longer opens the form, and a new invite is refused because activation
    // is finished.
    mvc.perform(get("/user/activation/" + token)).andExpect(redirectedUrl("/"));
    mvc.perform(post(invite).with(csrf()).with(as(admin))).andExpect(flash().attribute("error", containsString("already finished")));
  }

  private MimeMessage mailTo(String email) throws Exception {
    MimeMessage[] messages = smtp.getReceivedMessagesForDomain(email);
    assertThat(messages).isNotEmpty();
    // The last message is the most recent one to that address.
    return messages[messages.length - 1];
  }

  private static String linkIn(MimeMessage message, String path) {
    // The token is the run of letters, digits, _ and - after the path. Pattern.quote keeps the
    // path literal.
    Matcher matcher = Pattern.compile(Pattern.quote(path) + "([A-Za-z0-9_-]+)").matcher(GreenMailUtil.getBody(message));
    assertThat(matcher.find()).as("link %s in the mail", path).isTrue();
    return matcher.group(1);
  }
}
