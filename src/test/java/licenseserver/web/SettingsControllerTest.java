package licenseserver.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import licenseserver.repository.SystemSettingsRepository;
import ls.ApplicationTest;
import ls.TestServer;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Product;
import ls.service.ActivationService;
import ls.service.GlobalScheduler;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/**
 * The settings pages (mail delivery over SMTP or the maker's mail service, IP restrictions, miscellaneous settings) and the developer API.
 */
public class SettingsControllerTest extends ApplicationTest
{
  @Autowired
  private ActivationService activationService;

  @Autowired
  private SystemSettingsRepository installation;

  @Autowired
  private StatisticsController statistics;

  @Autowired
  private RequiresDevelopmentFlagInterceptor devFlag;

  @Autowired
  private GlobalScheduler scheduler;

  private LicenseServerUser admin;

  @BeforeClass
  public static void enableDevApi()
  {
    System.setProperty("rebel.ls.enableDevApi", "true");
  }

  @AfterClass
  public static void clearDevApi()
  {
    System.clearProperty("rebel.ls.enableDevApi");
  }

  @Before
  public void ready() throws Exception
  {
    admin = activateWithAdmin();
  }

  @Test
  public void smtpSettingsAreCheckedTestedAndSwitchedToTheMakersServiceAndBack() throws Exception
  {
    mvc.perform(post("/settings/smtp").with(as(admin)).with(csrf()).param("host", "127.0.0.1").param("port", "70000"))
        .andExpect(status().isBadRequest()).andExpect(model().attributeHasFieldErrors("smtpSettingsForm", "port"));
    assertThat(settings.getSmtpSettings().getHost()).isNull();

    int port = freePort();
    mvc.perform(post("/settings/smtp/test").with(as(admin)).with(csrf()).param("host", "127.0.0.1").param("port", String.valueOf(port)))
        .andExpect(jsonPath("$.html", containsString("Connection failed.")));
    GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    smtp.start();
    try
    {
      mvc.perform(post("/settings/smtp/test").with(as(admin)).with(csrf()).param("host", "127.0.0.1").param("port", String.valueOf(port))
          .param("from", "ls@example.com")).andExpect(jsonPath("$.html", containsString("Connection succeeded.")));
      assertThat(smtp.getReceivedMessages()).hasSize(1);
      assertThat(smtp.getReceivedMessages()[0].getSubject()).isEqualTo("SMTP Settings test email");
    }
    finally
    {
      smtp.stop();
    }

    mvc.perform(post("/settings/smtp").with(as(admin)).with(csrf()).param("host", "127.0.0.1").param("port", String.valueOf(port)))
        .andExpect(redirectedUrl("/settings/smtp"));
    assertThat(settings.shouldUseZtMailService()).isFalse();
    mvc.perform(get("/settings/smtp/usezt").with(as(admin))).andExpect(redirectedUrl("/settings/smtp"));
    assertThat(settings.shouldUseZtMailService()).isTrue();
    mvc.perform(get("/settings/smtp").with(as(admin))).andExpect(model().attribute("isUseZTMailService", true))
        .andExpect(model().attribute("isMailServiceConfigured", true));
    mvc.perform(get("/settings/smtp-reset").with(as(admin))).andExpect(flash().attribute("success", "SMTP settings were reset."));
    assertThat(settings.getSmtpSettings().getHost()).isNull();
    assertThat(settings.shouldUseZtMailService()).isTrue();
  }

  @Test
  public void makersMailServiceTestMailArrivesAtTheStandIn() throws Exception
  {
    File folder = TestServer.VENDOR.folder();
    List<String> before = Arrays.asList(folder.list());

    mvc.perform(post("/settings/smtp/testzt").with(as(admin)).with(csrf()))
        .andExpect(jsonPath("$.html", containsString("Connection succeeded.")));

    List<String> mails = new ArrayList<>();
    for (File file : folder.listFiles((dir, name) -> name.startsWith("mail-") && !before.contains(name)))
    {
      String mail = new String(Files.readAllBytes(file.toPath()), "UTF-8");
      if (mail.contains("\"subject\":\"ZT Mail Service test email\""))
      {
        mails.add(mail);
      }
    }
    assertThat(mails).hasSize(1);
    assertThat(mails.get(0)).contains("\"guid\":\"" + installation.getOrCreateGuid() + "\"", "\"to\":[\"noreply@examplesoft.example\"]");
  }

  @Test
  public void ipRangesAreEditedWithoutLockingOutTheEditor() throws Exception
  {
    RequestPostProcessor from = address("203.0.113.7");
    mvc.perform(ip(post("/settings/ip-restrictions-update"), from).param("subnetMask", "198.51.100.0/24"))
        .andExpect(flash().attribute("error", containsString("Your own IP address does not match")));
    assertThat(settings.getIpRestrictionSubnets()).isEmpty();
    mvc.perform(ip(post("/settings/ip-restrictions-update"), from).param("subnetMask", "not a range")).andExpect(status().isBadRequest());

    mvc.perform(ip(post("/settings/ip-restrictions-update"), from).param("subnetMask", "203.0.113.0/28"))
        .andExpect(flash().attribute("success", "IP ranges updated"));
    mvc.perform(ip(post("/settings/ip-restrictions-update"), from).param("subnetMask", "198.51.100.0/24"))
        .andExpect(flash().attribute("success", "IP ranges updated"));
    mvc.perform(ip(post("/settings/ip-restrictions-update"), from).param("oldSubnetMask", "203.0.113.0/28").param("subnetMask", "203.0.113.0/24"))
        .andExpect(flash().attribute("success", "IP ranges updated"));
    assertThat(settings.getIpRestrictionSubnets()).containsExactly("203.0.113.0/24", "198.51.100.0/24");
    mvc.perform(get("/settings/ip-restrictions").with(as(admin)).with(from)).andExpect(content().string(containsString("203.0.113.0/24")));

    // ClientIpFilter: an address outside the ranges is refused; the local address always passes
    mvc.perform(get("/settings/ip-restrictions").with(as(admin)).with(address("192.168.77.1"))).andExpect(status().isForbidden());
    mvc.perform(get("/settings/ip-restrictions").with(as(admin))).andExpect(status().isOk());

    mvc.perform(ip(post("/settings/ip-restrictions-delete"), from).param("subnet", "203.0.113.0/24"))
        .andExpect(flash().attribute("error", containsString("Your own IP address does not match")));
    mvc.perform(ip(post("/settings/ip-restrictions-delete"), from).param("subnet", "198.51.100.0/24"))
        .andExpect(flash().attribute("success", "IP ranges updated"));
    mvc.perform(ip(post("/settings/ip-restrictions-delete"), from).param("subnet", "203.0.113.0/24"))
        .andExpect(flash().attribute("success", "IP ranges updated"));
    assertThat(settings.getIpRestrictionSubnets()).isEmpty();
  }

  @Test
  public void miscSettingsActOnTheirReadersAndTurningReportingOffIsReported() throws Exception
  {
    mvc.perform(post("/settings/misc-settings").with(as(admin)).with(csrf()).param("overrideAverageRedeployTime", "true")
        .param("averageRedeployTime", "0")).andExpect(status().isBadRequest());

    List<String> before = Arrays.asList(TestServer.VENDOR.folder().list());
    mvc.perform(post("/settings/misc-settings").with(as(admin)).with(csrf()).param("forbidOfflineTokens", "true")
        .param("allowUsageReporting", "false").param("sendEmailWhenSeatsRunningOut", "false")
        .param("overrideAverageRedeployTime", "true").param("averageRedeployTime", "30"))
        .andExpect(redirectedUrl("/settings/misc-settings"));

    mvc.perform(post("/agent/features")).andExpect(content().string(containsString("\"offline-lease\":false")));
    assertThat(statistics.resolveDuration(null, Product.JRebel)).isEqualTo(30);
    assertThat(statistics.resolveDuration(null, Product.XRebel)).isEqualTo(146);
    assertThat(settings.isSendEmailWhenSeatsRunningOut()).isFalse();
    assertThat(activationService.isReportingAllowed()).isFalse();
    StringBuilder sent = new StringBuilder();
    for (File file : TestServer.VENDOR.folder().listFiles((dir, name) -> name.startsWith("event-") && !before.contains(name)))
    {
      sent.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }
    assertThat(sent.toString()).contains("\"event\":\"Disabled Reporting\"").contains("\"method\":\"identify\"");

    // with reporting already off, saving again sends nothing
    List<String> after = Arrays.asList(TestServer.VENDOR.folder().list());
    mvc.perform(post("/settings/misc-settings").with(as(admin)).with(csrf())).andExpect(redirectedUrl("/settings/misc-settings"));
    assertThat(TestServer.VENDOR.folder().list()).containsOnlyElementsOf(after);
    mvc.perform(post("/agent/features")).andExpect(content().string(containsString("\"offline-lease\":true")));
  }

  @Test
  public void developerApiAnswersOnlyWithTheFlag() throws Exception
  {
    Object[][] endpoints = {
        { "/d3v3l0pment/server-status", "License Server GUID" },
        { "/d3v3l0pment/mp-identify", "\"distinctId\"" },
        { "/d3v3l0pment/mp-statistics", "\"distinctId\"" },
        { "/d3v3l0pment/location", new File("").getAbsolutePath() },
        { "/d3v3l0pment/seats-sampler", "" },
        { "/d3v3l0pment/redeploys-sampler", " / " },
        { "/d3v3l0pment/sample-aggregator", "" },
        { "/d3v3l0pment/license-invalidator", "OK" },
        { "/d3v3l0pment/data-purger", "OK" },
        { "/d3v3l0pment/clear-cache", "OK" },
        { "/d3v3l0pment/global-tasks", "periodic: true, job: ls.jobs.LeaseExpiratorJob" },
        { "/d3v3l0pment/send-test-event?event-id=dev-test", "OK" },
    };
    // a cancelled task stays in the queue without its job
    scheduler.schedule(() -> { }, 1, TimeUnit.HOURS).cancel(false);
    for (Object[] endpoint : endpoints)
    {
      mvc.perform(get((String) endpoint[0]).with(as(admin))).andExpect(status().isOk())
          .andExpect(content().string(containsString((String) endpoint[1])));
    }
    ReflectionTestUtils.setField(devFlag, "enableDevApi", false);
    try
    {
      for (Object[] endpoint : endpoints)
      {
        mvc.perform(get((String) endpoint[0]).with(as(admin))).andExpect(status().isUnauthorized());
      }
    }
    finally
    {
      ReflectionTestUtils.setField(devFlag, "enableDevApi", true);
    }
  }

  private MockHttpServletRequestBuilder ip(MockHttpServletRequestBuilder request, RequestPostProcessor from)
  {
    return request.with(as(admin)).with(csrf()).with(from);
  }

  private static RequestPostProcessor address(String address)
  {
    return request -> {
      request.setRemoteAddr(address);
      return request;
    };
  }
}
