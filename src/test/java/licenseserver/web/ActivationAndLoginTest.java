package licenseserver.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.is;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import javax.servlet.http.Cookie;

import ls.ApplicationTest;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * First run (activation wizard, first administrator) and the login session. The wizard runs first,
 * on the context's new data directory; the login tests then use the server it made ready.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationAndLoginTest extends ApplicationTest {

  /**
   * Runs first by name order. It activates the server that the login test then uses.
   */
  @Test
  public void a_activationWizardRefusesUnverifiedActivationThenCreatesFirstAdmin() throws Exception {
    mvc.perform(get("/activation/")).andExpect(status().isOk());
    // the stand-in gives no verifiable licence: an activation error, not an activation
    mvc.perform(post("/activation/").with(csrf()).param("email", "ada@example.com").param("firstName", "Ada")
        .param("lastName", "Admin").param("company", "Example Ltd"))
        .andExpect(status().isBadRequest()).andExpect(model().attributeHasErrors("onlineForm"))
        .andExpect(content().string(containsString("Activation failed on examplesoft.example backend.")));
    // A code that is not a valid activation code is refused with a message.
    mvc.perform(post("/activation/offline").with(csrf()).param("code", "bm90IGEgbGljZW5jZQ=="))
        .andExpect(status().isBadRequest()).andExpect(content().string(containsString("Invalid activation code.")));
    // An empty code is a field error, not an activation attempt.
    mvc.perform(post("/activation/offline").with(csrf()).param("code", ""))
        .andExpect(status().isBadRequest()).andExpect(model().attributeHasFieldErrors("offlineForm", "code"));
    // None of the failed attempts activated the server, so every page still leads to the wizard.
    assertThat(activationManager.isActivated()).isFalse();
    mvc.perform(get("/")).andExpect(redirectedUrl("/activation/"));

    activate();
    // Once activated, the wizard moves on to creating the first administrator.
    mvc.perform(get("/activation/")).andExpect(redirectedUrl("/activation/user"));
    mvc.perform(get("/activation/user")).andExpect(status().isOk())
        .andExpect(model().attribute("userForm", hasProperty("email", is("admin@example.com"))));
    // An email already used by a team lead cannot become the administrator's.
    createUser("taken@example.com", "password123", roles.findTeamLead());
    mvc.perform(adminForm("taken@example.com", "password123"))
        .andExpect(status().isBadRequest()).andExpect(model().attributeHasFieldErrors("userForm", "email"));
    mvc.perform(adminForm("admin@example.com", "short"))
        .andExpect(status().isBadRequest()).andExpect(model().attributeHasFieldErrors("userForm", "password"));
    // Failed attempts leave the server without an administrator.
    assertThat(activationManager.hasAdmin()).isFalse();

    MockHttpSession session = new MockHttpSession();
    // Creating the administrator also logs them in, so the profile page opens in the same session.
    mvc.perform(adminForm("admin@example.com", "password123").session(session)).andExpect(redirectedUrl("/"));
    assertThat(users.findByEmail("admin@example.com").isAdmin()).isTrue();
    mvc.perform(get("/my-profile").session(session)).andExpect(status().isOk());
    // With an administrator in place, every wizard page redirects home.
    for (String path : new String[] { "/activation/", "/activation/offline", "/activation/user" }) {
      mvc.perform(get(path).session(session)).andExpect(redirectedUrl("/"));
    }
  }

  private MockHttpServletRequestBuilder adminForm(String email, String password) {
    return post("/activation/user").with(csrf()).param("email", email).param("password", password).param("confirmPassword", password);
  }

  @Test
  public void b_loginWithRememberMeSurvivesBrowserRestartUntilLogout() throws Exception {
    activateWithAdmin();
    mvc.perform(get("/login")).andExpect(status().isOk());
    // A wrong password gives 400 and the generic message.
    mvc.perform(post("/login").with(csrf()).param("email", "admin@example.com").param("password", "wrong-password"))
        .andExpect(status().isBadRequest()).andExpect(model().attributeHasErrors("login"))
        .andExpect(content().string(containsString("Invalid username or password.")));

    MockHttpSession session = new MockHttpSession();
    // The email is given in a different case and still logs in.
    MvcResult login = mvc.perform(post("/login").with(csrf()).session(session)
        .param("email", "Admin@Example.com").param("password", "password123").param("remember", "true"))
        .andExpect(redirectedUrl("/")).andExpect(cookie().exists(LoginController.REMEMBER_ME)).andReturn();
    mvc.perform(get("/my-profile").session(session)).andExpect(status().isOk());

    // browser restart: no session, only the remember-me cookie
    Cookie remember = login.getResponse().getCookie(LoginController.REMEMBER_ME);
    MockHttpSession restarted = new MockHttpSession();
    mvc.perform(get("/my-profile").session(restarted).cookie(remember)).andExpect(status().isOk());
    // After the cookie login, the session alone keeps the user logged in.
    mvc.perform(get("/my-profile").session(restarted)).andExpect(status().isOk());

    // Logout expires the cookie with max-age 0 and invalidates the session.
    mvc.perform(post("/logout").with(csrf()).session(restarted))
        .andExpect(redirectedUrl("/login?logout")).andExpect(cookie().maxAge(LoginController.REMEMBER_ME, 0));
    assertThat(restarted.isInvalid()).isTrue();
    // A new session without the cookie is sent to the login page.
    mvc.perform(get("/my-profile").session(new MockHttpSession())).andExpect(redirectedUrl("/login"));
  }
}
