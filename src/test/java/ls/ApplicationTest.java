package ls;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;

import com.avaje.ebean.EbeanServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.RoleRepository;
import licenseserver.repository.SettingsManager;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Role;
import ls.support.ActivationManager;
import ls.web.form.SmtpSettingsForm;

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

  @Autowired
  protected SettingsManager settings;

  protected MockMvc mvc;

  @BeforeClass
  public static void freshDataDir()
  {
    // Must run before the context starts, so the start reads the new rebel.ls.dataDir.
    // @DirtiesContext closes the context after the class, so the next class cannot reuse a cached
    // context on this directory.
    dataDir = TestServer.newDataDir();
  }

  @Before
  public void setUpMvc()
  {
    // Runs requests through the security filters; without springSecurity() the as() and csrf()
    // post-processors have nothing to act on.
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
      // In finally, so the mock request never stays bound to this thread for later code.
      RequestContextHolder.resetRequestAttributes();
    }
  }

  /** Activates the server and creates its first administrator, unless the server is ready already; returns the administrator. */
  protected LicenseServerUser activateWithAdmin() throws Exception
  {
    // The server stays ready for the rest of the class, so the administrator created on the first
    // call is looked up again.
    if (activationManager.isReady())
    {
      return users.findByEmail("admin@example.com");
    }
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
    // No credentials are needed; the authorities come from the user's role.
    return authentication(new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
  }

  /** Starts a local SMTP server and stores it as the Email Settings page does; the caller stops it. */
  protected GreenMail startMailServer() throws IOException
  {
    // The port is free when picked, but it is released again before GreenMail binds it.
    int port = freePort();
    GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    smtp.start();
    SmtpSettingsForm form = new SmtpSettingsForm();
    form.setHost("127.0.0.1");
    form.setPort(port);
    form.setFrom("ls@example.com");
    settings.saveSmtpSettings(form);
    settings.setUseZtMailService(false);
    return smtp;
  }

  protected static int freePort() throws IOException
  {
    // Port 0 lets the system choose a port. The socket is closed on return, so the port is free
    // only as far as nothing else takes it.
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
  }

  /** The usage reports the stand-in received: file name to content. */
  protected static Map<String, String> events() throws Exception
  {
    // A HashMap, so the order of the reports is not kept.
    Map<String, String> events = new HashMap<>();
    // Only files named event-*. The folder must exist, or listFiles returns null and the loop
    // throws.
    for (File file : TestServer.VENDOR.folder().listFiles((dir, name) -> name.startsWith("event-")))
    {
      events.put(file.getName(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
    return events;
  }
}
