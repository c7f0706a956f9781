package licenseserver.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import ls.ApplicationTest;
import ls.repository.model.LdapDomain;
import ls.repository.model.LdapGroupRole;
import ls.repository.model.LicenseServerUser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * LDAP domains set up on the LDAP page, and console users of such a domain logging in, against an in-memory directory.
 */
public class LdapControllerTest extends ApplicationTest
{
  private static final String PEOPLE = "ou=people,dc=example,dc=com";

  private static final String ADMINS = "cn=admins,ou=groups,dc=example,dc=com";

  private static InMemoryDirectoryServer directory;

  /** Client connections the directory has open: each logs a CONNECT and, once closed, a DISCONNECT. */
  private static final AtomicInteger openConnections = new AtomicInteger();

  @BeforeClass
  public static void startDirectory() throws Exception
  {
    // Set for this class only and cleared in stopDirectory.
    System.setProperty("rebel.ls.enableLdap", "true");
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "admin-secret");
    // Port 0 picks a free loopback port, which domainForm reads back with getListenPort.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("local", InetAddress.getLoopbackAddress(), 0, null));
    config.setAccessLogHandler(new Handler()
    {
      @Override
      public void publish(LogRecord record)
      {
        // The spaces around the word keep other text in the log line from matching.
        if (record.getMessage().contains(" CONNECT "))
        {
          openConnections.incrementAndGet();
        }
        else if (record.getMessage().contains(" DISCONNECT "))
        {
          openConnections.decrementAndGet();
        }
      }

      @Override
      public void flush()
      {
      }

      @Override
      public void close()
      {
      }
    });
    directory = new InMemoryDirectoryServer(config);
    // Parents are added before children, because an entry's parent must exist.
    directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
    directory.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
    directory.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
    for (String name : new String[] { "ada", "bob" })
    {
      directory.add("dn: uid=" + name + "," + PEOPLE, "objectClass: inetOrgPerson", "uid: " + name, "cn: " + name, "sn: " + name,
          "mail: " + name + "@example.com", "userPassword: " + name + "-secret");
    }
    // Only ada is in admins, and only bob is in developers.
    directory.add("dn: " + ADMINS, "objectClass: groupOfNames", "cn: admins", "member: uid=ada," + PEOPLE);
    directory.add("dn: cn=developers,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: developers", "member: uid=bob," + PEOPLE);
    directory.startListening();
  }

  @AfterClass
  public static void stopDirectory()
  {
    // true also closes connections that are still open.
    directory.shutDown(true);
    System.clearProperty("rebel.ls.enableLdap");
  }

  @Test
  public void domainIsSetUpOnTheLdapPageAndItsUsersLogInWithTheirGroupsRoles() throws Exception
  {
    LicenseServerUser admin = activateWithAdmin();
    // With LDAP enabled, the settings menu links to /ldap.
    mvc.perform(get("/state/settings-menu").with(as(admin))).andExpect(content().string(containsString("/ldap")));
    mvc.perform(get("/ldap/add").with(as(admin))).andExpect(status().isOk());
    // An empty name is rejected with 400.
    mvc.perform(domainForm(admin, null, "")).andExpect(status().isBadRequest());

    // Saving a new domain redirects to its page, which runs a connection test and lists the
    // directory's groups.
    String page = mvc.perform(domainForm(admin, null, "Example directory").param("password", "admin-secret"))
        .andExpect(status().is3xxRedirection()).andReturn().getResponse().getRedirectedUrl();
    LdapDomain domain = db.find(LdapDomain.class).findUnique();
    assertThat(page).isEqualTo("/ldap/" + domain.getId());
    mvc.perform(get("/ldap").with(as(admin))).andExpect(content().string(containsString("Example directory")));
    mvc.perform(get(page).with(as(admin))).andExpect(content().string(containsString("Connection test succeeded.")))
        .andExpect(content().string(containsString(">admins (" + ADMINS + ")<")));
    // Maps the admins group to the Administrator role.
    mvc.perform(post(page + "/group-roles").with(as(admin)).with(csrf()).param("groupId", ADMINS)
        .param("roleId", String.valueOf(roles.findAdministrator().getId()))).andExpect(redirectedUrl(page));

    // an empty password keeps the saved one; a wrong one fails the connection test
    mvc.perform(get(page + "/edit").with(as(admin))).andExpect(content().string(containsString("value=\"Example directory\"")));
    // No password parameter is sent here.
    mvc.perform(domainForm(admin, domain.getId(), "Example")).andExpect(redirectedUrl(page));
    mvc.perform(get(page).with(as(admin))).andExpect(content().string(containsString("Connection test succeeded.")));
    mvc.perform(domainForm(admin, domain.getId(), "Example").param("password", "wrong"))
        .andExpect(redirectedUrl(page));
    mvc.perform(get(page).with(as(admin))).andExpect(content().string(containsString("Connection test failed.")));
    // Restores the working password before the logins.
    mvc.perform(domainForm(admin, domain.getId(), "Example").param("password", "admin-secret"));
    // Edits update the same domain rather than adding one.
    assertThat(db.find(LdapDomain.class).findCount()).isEqualTo(1);

    // logging in: the role of a mapped group, or the domain's default role; a wrong password is refused
    mvc.perform(get("/login")).andExpect(content().string(containsString("<select name=\"domain.id\">")));
    mvc.perform(login("ada@example.com", "ada-secret", domain)).andExpect(redirectedUrl("/"));
    mvc.perform(login("bob@example.com", "bob-secret", domain)).andExpect(redirectedUrl("/"));
    mvc.perform(login("bob@example.com", "ada-secret", domain)).andExpect(status().isBadRequest());
    // carl is not in the directory, so no local user is created.
    mvc.perform(login("carl@example.com", "carl-secret", domain)).andExpect(status().isBadRequest());
    assertThat(users.findByEmail("ada@example.com").getRole().getName()).isEqualTo("Administrator");
    // bob's group has no mapping, so he gets the domain's default role.
    assertThat(users.findByEmail("bob@example.com").getRole().getName()).isEqualTo(roles.findTeamLead().getName());
    assertThat(users.findByEmail("carl@example.com")).isNull();
    // a known LDAP user logs in through the domain without choosing it again
    mvc.perform(login("ada@example.com", "ada-secret", null)).andExpect(redirectedUrl("/"));
    // The page lists domain users, and a group that is already mapped is no longer offered.
    mvc.perform(get(page).with(as(admin))).andExpect(content().string(containsString("bob@example.com")))
        .andExpect(content().string(not(containsString("<option value=\"" + ADMINS))));
    long groupRole = db.find(LdapGroupRole.class).findUnique().getId();
    mvc.perform(post(page + "/group-roles/" + groupRole + "/delete").with(as(admin)).with(csrf())).andExpect(redirectedUrl(page));
    // With the mapping removed, ada's next login gives her the default role, so roles are worked
    // out again at each login.
    mvc.perform(login("ada@example.com", "ada-secret", domain)).andExpect(redirectedUrl("/"));
    assertThat(users.findByEmail("ada@example.com").getRole().getName()).isEqualTo(roles.findTeamLead().getName());
    // the connection tests, group lists and logins close the connections they open
    for (int wait = 0; openConnections.get() > 0 && wait < 100; wait++)
    {
      Thread.sleep(50);
    }
    assertThat(openConnections.get()).isZero();

    // a domain with users is kept; without them it goes, group roles and all
    mvc.perform(post(page + "/delete").with(as(admin)).with(csrf())).andExpect(flash().attribute("error", containsString("has users")));
    // Removing the domain's users lets the next delete go through.
    users.deleteUser(users.findByEmail("ada@example.com"));
    users.deleteUser(users.findByEmail("bob@example.com"));
    mvc.perform(post(page + "/delete").with(as(admin)).with(csrf())).andExpect(flash().attribute("success", "LDAP domain deleted."));
    assertThat(db.find(LdapDomain.class).findCount()).isZero();
    // The group-role mappings are removed along with the domain.
    assertThat(db.createSqlQuery("SELECT COUNT(*) c FROM ldap_group_role").findUnique().getLong("c")).isZero();
  }

  private MockHttpServletRequestBuilder domainForm(LicenseServerUser admin, Long id, String name)
  {
    MockHttpServletRequestBuilder form = post("/ldap/save").with(as(admin)).with(csrf()).param("name", name)
        .param("hostname", "127.0.0.1").param("port", String.valueOf(directory.getListenPort())).param("admin", "cn=admin,dc=example,dc=com")
        .param("baseDn", "dc=example,dc=com").param("usersDirectory", "ou=people").param("groupsDirectory", "ou=groups")
        .param("userAttribute", "(mail={})").param("memberAttribute", "(member={0})").param("groupAttribute", "cn")
        .param("defaultRoleId", String.valueOf(roles.findTeamLead().getId()));
    // With an id the form edits that domain; without one it creates a new domain.
    return id == null ? form : form.param("id", String.valueOf(id));
  }

  private static MockHttpServletRequestBuilder login(String email, String password, LdapDomain domain)
  {
    MockHttpServletRequestBuilder login = post("/login").with(csrf()).param("email", email).param("password", password);
    // Without domain.id the login depends on the user already being known as an LDAP user.
    return domain == null ? login : login.param("domain.id", String.valueOf(domain.getId()));
  }
}
