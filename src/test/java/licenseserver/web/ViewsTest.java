package licenseserver.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import licenseserver.repository.EventRepository;
import ls.AgentTest;
import ls.repository.model.EventType;
import ls.repository.model.License;
import ls.repository.model.LicenseServerUser;
import ls.service.ActivationLinkService;
import ls.service.license.SignatureVerifier;

import org.junit.Test;
import org.mockito.MockedStatic;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Every view that a handler returns renders through the application's own view resolver, with the model that
 * its handler gives: with good input, and again with the errors of a bad form. A template error fails the request.
 * The first-run wizard's views render in ActivationAndLoginTest, the ROI fragments in ReportingTest.
 */
public class ViewsTest extends AgentTest
{
  @Autowired
  private EventRepository events;

  @Autowired
  private ActivationLinkService links;

  @Test
  public void everyViewRendersWithGoodInputAndWithAFormError() throws Exception
  {
    // Adds nothing to the request, so these requests carry no logged-in user.
    RequestPostProcessor anonymous = request -> request;
    LicenseServerUser admin = users.findByEmail("admin@example.com");

    // rows for the loops: a licence, the team's token, a licence user holding a seat, events
    License license = license(5);
    // The upload event gives the history page a row to render.
    events.recordEvent(EventType.LICENSE_UPLOAD, admin, license);
    // Signatures pass only inside this block. The lease leaves a licence user holding a seat for
    // the user and usage pages.
    try (MockedStatic<SignatureVerifier> signatures = signatureAccepted())
    {
      assertThat(statusOf(agent("/jrebel/leases", "guid-dev", "dev@example.com"))).isEqualTo("SUCCESS");
    }

    // Rows run in order and share state. The IP rule posted here is the one the edit page opens,
    // and the migration page renders after start and again after cancel. Each 400 row is a bad
    // form rendered again with its errors.
    expect(as(admin),
        get("/"), 200, "dashboard/index",
        get("/history"), 200, "events/index",
        get("/licenses"), 200, "licenses/index",
        get("/users/"), 200, "rebel_users/users",
        get("/reporting/time-saved/"), 200, "charts/timeSaved",
        get("/reporting/usage-history/jrebel"), 200, "charts/usageHistory",
        get("/reporting/roi"), 200, "reports/roiCalculator",
        get("/permissions"), 200, "permissions/index",
        get("/permissions/add"), 200, "permissions/create",
        post("/permissions/add").param("permissions", "MANAGE_USERS_V2"), 400, "permissions/create",
        get("/settings/users"), 200, "ls_users/index",
        get("/settings/user"), 200, "ls_users/create",
        post("/settings/user").param("email", "not-an-email").param("roleId", "1"), 400, "ls_users/create",
        get("/settings/user/" + admin.getId()), 200, "ls_users/edit",
        post("/settings/user/").param("id", admin.getId().toString()), 400, "ls_users/edit",
        get("/settings/smtp"), 200, "settings/smtpIndex",
        post("/settings/ip-restrictions-update").param("subnetMask", "10.0.0.0/8"), 302, null,
        get("/settings/ip-restrictions"), 200, "settings/ipRestrictionsIndex",
        get("/settings/ip-restrictions-add"), 200, "settings/ipRestrictionsEdit",
        get("/settings/ip-restrictions-edit").param("subnet", "10.0.0.0/8"), 200, "settings/ipRestrictionsEdit",
        get("/settings/email-domain-whitelist"), 200, "settings/emailDomainWhitelistIndex",
        get("/settings/misc-settings"), 200, "settings/miscSettingsIndex",
        get("/settings/database"), 200, "settings/databaseBackup",
        post("/settings/database-backup"), 200, "settings/databaseBackup",
        get("/my-profile"), 200, "ls_users/settings",
        post("/my-profile/save-notifications").param("needsNotifications", "maybe"), 400, "ls_users/settings",
        post("/my-profile/api-key"), 200, "ls_users/tokenContent :: tokenContent",
        get("/cls-connection"), 200, "cls_connection/clsConnectionIndex",
        get("/migrate"), 200, "lm_migration/index",
        post("/migrate/start"), 302, null,
        get("/migrate"), 200, "lm_migration/index",
        post("/migrate/cancel"), 302, null,
        get("/support"), 200, "tickets/index",
        get("/settings/user/not-a-number"), 500, "error",
        get("/no-such-page"), 404, "actionNotFound",
        get("/" + team.getAuthToken()), 200, "tokens/tokenNotFound");

    // the layout's links and the calls of its script, and My Profile's consent form
    String profile = mvc.perform(get("/my-profile").with(as(admin))).andReturn().getResponse().getContentAsString().replace("\\/", "/");
    // Slashes in script strings may be escaped as \/, and were unescaped above so that the paths
    // match as plain text.
    assertThat(profile).contains("href=\"/token/\"", "href=\"/users/\"", "href=\"/licenses\"", "href=\"/support\"",
        "load(\"/state/show-initial-consent\"", "post(\"/my-profile/save-reporting-consent\"", "'INITIAL_CONSENT'",
        "load(\"/my-profile/notifications\"", "post(\"/my-profile/notification-opened\"", "post(\"/my-profile/notification-closed\"",
        "load(\"/api/state/latest-version\"", "load(\"/state/lm-migration\"",
        "action=\"/my-profile/save-reporting-consent\"", "value=\"CONFIG_CHANGE\"");
    mvc.perform(get("/licenses").with(as(admin))).andExpect(content().string(containsString("href=\"/migrate\"")));

    // the pages of those who are not logged in: a pending account, a password reset
    LicenseServerUser pending = createUser("pending@example.com", "password123", roles.findAdministrator());
    // A pending administrator, whose activation link renders the pending-account form.
    pending.setPending(true);
    users.saveUser(pending);
    // The reset token carries the user's password link id, so one is set before the link is made.
    admin.setPasswordLinkId(1L);
    users.saveUser(admin);
    // the links carry the address of the request that makes them
    RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
    // Only the token after the path is kept, and the requests below add it to their own paths.
    String activationToken = links.createUserActivationLink(pending).replaceFirst(".*/user/activation/", "");
    String resetToken = links.createPasswordResetLink(admin).replaceFirst(".*/user/reset-password/", "");
    // Cleared so that the attributes set for making the links do not stay on the thread.
    RequestContextHolder.resetRequestAttributes();
    expect(anonymous,
        get("/login"), 200, "login",
        get("/user/forgot-password"), 200, "ls_users/passwordForgot",
        post("/user/forgot-password").param("email", "not-an-email"), 400, "ls_users/passwordForgot",
        get("/user/reset-password/" + resetToken), 200, "ls_users/passwordReset",
        post("/user/reset-password").param("token", resetToken).param("password", "short"), 400, "ls_users/passwordReset",
        get("/user/activation/" + activationToken), 200, "ls_users/pendingCreate",
        post("/user/activation/" + activationToken).param("password", "short"), 400, "ls_users/pendingCreate",
        get("/user/activation/unknown"), 200, "ls_users/pendingCreateFail",
        get("/rebel-client/activate/unknown"), 200, "email_confirmation/common");
  }

  /** Rows of (request, status, view): each request answers the status, and renders the view to a page. */
  private void expect(RequestPostProcessor who, Object... rows) throws Exception
  {
    // Rows come in threes: request, expected status, and view name or null. A null view is checked
    // by status only, as for the redirects.
    for (int i = 0; i < rows.length; i += 3)
    {
      MockHttpServletRequestBuilder request = (MockHttpServletRequestBuilder) rows[i];
      // Every request gets a CSRF token, the GETs too. `who` decides the user.
      MvcResult result = mvc.perform(request.with(who).with(csrf())).andReturn();
      MockHttpServletResponse response = result.getResponse();
      // Names the failing row in the assertion message.
      String what = result.getRequest().getMethod() + " " + result.getRequest().getRequestURI();
      assertThat(response.getStatus()).as(what).isEqualTo(rows[i + 1]);
      if (rows[i + 2] != null)
      {
        assertThat(result.getModelAndView().getViewName()).as(what).isEqualTo(rows[i + 2]);
        // "</" shows that a page was written. An empty body with the right view name would not
        // pass.
        assertThat(response.getContentAsString()).as(what).contains("</");
      }
    }
  }
}
