package ls;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;

import com.avaje.ebean.EbeanServer;

import java.io.File;

import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.RoleRepository;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Role;
import ls.support.ActivationManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Base of the tests that run against the whole application context, as {@link Startup} joins it.
 * Each test class gets its own context on a new, empty data directory.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = Startup.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
public abstract class ApplicationTest
{
  protected static File dataDir;

  @Autowired
  protected WebApplicationContext context;

  @Autowired
  protected EbeanServer db;

  @Autowired
  protected ActivationManager activationManager;

  @Autowired
  protected LicenseServerUserRepository users;

  @Autowired
  protected RoleRepository roles;

  protected MockMvc mvc;

  @BeforeClass
  public static void freshDataDir()
  {
    dataDir = TestServer.newDataDir();
  }

  @Before
  public void setUpMvc()
  {
    mvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
  }

  /** Activates the server the way a verified activation stores it: the licence check itself stays in force. */
  protected void activate() throws Exception
  {
    // the activation records the address it was made from, as the activation page's request gives it
    RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
    try
    {
      activationManager.activate("Ada", "Admin", "admin@example.com", "Example Ltd");
    }
    finally
    {
      RequestContextHolder.resetRequestAttributes();
    }
  }

  /** Activates the server and creates its first administrator, so that the server is ready. */
  protected LicenseServerUser activateWithAdmin() throws Exception
  {
    activate();
    return createUser("admin@example.com", "password123", roles.findAdministrator());
  }

  protected LicenseServerUser createUser(String email, String password, Role role)
  {
    LicenseServerUser user = new LicenseServerUser(email, users.generateToken());
    user.setPassword(password);
    user.setRole(role);
    users.saveUser(user);
    return user;
  }

  /** Runs a request as the given logged-in user. */
  protected static RequestPostProcessor as(LicenseServerUser user)
  {
    return authentication(new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
  }
}
