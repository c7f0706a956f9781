package licenseserver.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Arrays;

import ls.ApplicationTest;
import ls.entity.ReportingConsentState;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Permission;
import ls.repository.model.Role;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Roles with their permissions, access by permission, and the user's own profile.
 */
public class RolesAndProfileTest extends ApplicationTest {

  private LicenseServerUser admin;

  @Before
  public void ready() throws Exception {
    admin = activateWithAdmin();
  }

  @Test
  public void adminManagesRolesAndPermissionsFollowTheirParents() throws Exception {
    mvc.perform(get("/permissions").with(as(admin))).andExpect(status().isOk());
    mvc.perform(get("/permissions/add").with(as(admin))).andExpect(status().isOk());
    mvc.perform(post("/permissions/add").with(csrf()).with(as(admin)).param("name", "Auditor").param("permissions", "MANAGE_USERS_V2"))
        .andExpect(redirectedUrl("/permissions"));
    Role auditor = roles.findByName("Auditor");
    assertThat(auditor.getPermissions()).containsOnly(Permission.MANAGE_USERS_V2, Permission.VIEW_LICENSE_USERS);
    for (String name : new String[] { "Auditor", Role.ADMINISTRATOR, Role.TEAM_LEAD }) {
      mvc.perform(post("/permissions/add").with(csrf()).with(as(admin)).param("name", name))
          .andExpect(status().isBadRequest()).andExpect(model().attributeHasFieldErrors("roleForm", "name"));
    }

    mvc.perform(permission(auditor.getId(), Permission.MANAGE_GROUPS_V2, true)).andExpect(status().isOk());
    assertThat(roles.findById(auditor.getId()).getPermissions()).contains(Permission.MANAGE_GROUPS_V2, Permission.VIEW_GROUPS_V2);
    mvc.perform(permission(auditor.getId(), Permission.VIEW_LICENSE_USERS, false)).andExpect(status().isOk());
    assertThat(roles.findById(auditor.getId()).getPermissions()).containsOnly(Permission.MANAGE_GROUPS_V2, Permission.VIEW_GROUPS_V2);
    mvc.perform(permission(roles.findAdministrator().getId(), Permission.MANAGE_USERS_V2, false)).andExpect(status().isBadRequest());

    mvc.perform(ajax(post("/permission/ajaxUpdate")).param("id", String.valueOf(auditor.getId())).param("name", "Auditors"))
        .andExpect(status().isOk()).andExpect(jsonPath("$.name").value("Auditors"));
    mvc.perform(ajax(post("/permission/ajaxUpdate")).param("id", String.valueOf(auditor.getId())).param("name", Role.TEAM_LEAD))
        .andExpect(status().isBadRequest());
    mvc.perform(ajax(post("/permission/ajaxUpdate")).param("id", String.valueOf(roles.findTeamLead().getId())).param("name", "Leads"))
        .andExpect(status().isBadRequest());

    mvc.perform(post("/permission/" + roles.findTeamLead().getId() + "/delete").with(csrf()).with(as(admin)))
        .andExpect(flash().attribute("error", containsString("builtin")));
    mvc.perform(post("/permission/" + auditor.getId() + "/delete").with(csrf()).with(as(admin)))
        .andExpect(flash().attribute("success", "Role removed."));
    assertThat(roles.findById(auditor.getId())).isNull();
  }

  private MockHttpServletRequestBuilder ajax(MockHttpServletRequestBuilder request) {
    return request.with(as(admin)).header("X-Requested-With", "XMLHttpRequest");
  }

  private MockHttpServletRequestBuilder permission(long roleId, Permission permission, boolean add) {
    return ajax(post("/permission/permission")).param("id", String.valueOf(roleId))
        .param("permission", permission.name()).param("toAdd", String.valueOf(add));
  }

  @Test
  public void userWithoutPermissionGetsNoAccess() throws Exception {
    Role viewer = new Role();
    viewer.setName("Viewer");
    viewer.setPermissions(Arrays.asList(Permission.MANAGE_USERS_V2, Permission.VIEW_LICENSE_USERS));
    roles.save(viewer);
    LicenseServerUser user = createUser("viewer@example.com", "password123", viewer);
    mvc.perform(get("/settings/users").with(as(user))).andExpect(status().isOk());
    for (String page : new String[] { "/permissions", "/permissions/add", "/settings/smtp" }) {
      mvc.perform(get(page).with(as(user))).andExpect(redirectedUrl("/")).andExpect(flash().attribute("error", containsString("missing permission")));
    }
    mvc.perform(post("/permission/" + viewer.getId() + "/delete").with(csrf()).with(as(user))).andExpect(redirectedUrl("/"));
    assertThat(roles.findById(viewer.getId())).isNotNull();
    mvc.perform(get("/permissions")).andExpect(redirectedUrl("/login"));
  }

  @Test
  public void profileChangesPasswordApiKeyNotificationsAndConsent() throws Exception {
    LicenseServerUser user = createUser("me@example.com", "password123", roles.findTeamLead());
    MockHttpSession session = new MockHttpSession();
    mvc.perform(post("/login").with(csrf()).session(session).param("email", "me@example.com").param("password", "password123")
        .param("remember", "true")).andExpect(redirectedUrl("/"));
    mvc.perform(get("/my-profile").session(session)).andExpect(status().isOk());

    mvc.perform(password(session, "wrong-password", "new-password-1")).andExpect(status().isBadRequest())
        .andExpect(model().attributeHasFieldErrors("passwordForm", "oldPassword"));
    mvc.perform(password(session, "password123", "short")).andExpect(status().isBadRequest())
        .andExpect(model().attributeHasFieldErrors("passwordForm", "password"));
    mvc.perform(password(session, "password123", "new-password-1")).andExpect(redirectedUrl("/my-profile"))
        .andExpect(cookie().maxAge(LoginController.REMEMBER_ME, 0));
    assertThat(users.findById(user.getId()).isValidPassword("new-password-1")).isTrue();
    mvc.perform(get("/my-profile").session(session)).andExpect(status().isOk());

    String oldKey = users.findById(user.getId()).getToken();
    String newKey = mvc.perform(post("/my-profile/api-key").with(csrf()).session(session)).andExpect(status().isOk())
        .andReturn().getResponse().getContentAsString();
    assertThat(users.findById(user.getId()).getToken()).isNotEqualTo(oldKey).isNotEmpty();
    assertThat(newKey).contains(users.findById(user.getId()).getToken());

    assertThat(users.findById(user.getId()).needsNotifications()).isTrue();
    mvc.perform(post("/my-profile/save-notifications").with(csrf()).session(session)).andExpect(redirectedUrl("/my-profile"));
    assertThat(users.findById(user.getId()).needsNotifications()).isFalse();

    mvc.perform(post("/my-profile/save-reporting-consent").with(csrf()).session(session).param("reportingConsent", "true"))
        .andExpect(status().isBadRequest());
    mvc.perform(post("/my-profile/save-reporting-consent").with(csrf()).session(session)
        .param("reportingConsent", "true").param("reportingSource", "CONFIG_CHANGE")).andExpect(status().isOk());
    assertThat(users.findById(user.getId()).getReportingConsentState()).isEqualTo(ReportingConsentState.YES);

    mvc.perform(get("/my-profile/notifications").session(session))
        .andExpect(jsonPath("$[0].id").value("GroupsToTeams")).andExpect(jsonPath("$[0].state").value("NEW"));
    mvc.perform(post("/my-profile/notification-opened").with(csrf()).session(session).param("id", "GroupsToTeams")).andExpect(status().isOk());
    mvc.perform(get("/my-profile/notifications").session(session)).andExpect(jsonPath("$[0].state").value("OPEN"));
    mvc.perform(post("/my-profile/notification-closed").with(csrf()).session(session).param("id", "GroupsToTeams")).andExpect(status().isOk());
    mvc.perform(get("/my-profile/notifications").session(session)).andExpect(content().json("[]"));
    assertThat(users.findById(user.getId()).shouldShowGroupsToTeams()).isFalse();
  }

  private MockHttpServletRequestBuilder password(MockHttpSession session, String old, String password) {
    return post("/my-profile/password").with(csrf()).session(session)
        .param("oldPassword", old).param("password", password).param("confirmPassword", password);
  }
}
