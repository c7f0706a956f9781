package ls.support.configuration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.when;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.icegreen.greenmail.util.GreenMail;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.internet.MimeMessage;

import licenseserver.repository.SystemSettingsRepository;
import ls.AgentTest;
import ls.jobs.LeaseExpiratorJob;
import ls.jobs.OldJavaNotificationJob;
import ls.jobs.RebelSuiteOptimizationJob;
import ls.jobs.RebelUserStatisticsAggregatorJob;
import ls.jobs.ReportingJob;
import ls.jobs.StatusLoggerJob;
import ls.repository.model.AccessToken;
import ls.repository.model.InternalStorage;
import ls.repository.model.Lease;
import ls.repository.model.Product;
import ls.repository.model.RebelClient;
import ls.repository.model.RebelUser;
import ls.repository.model.SeatPoolType;
import ls.service.ActivationService;
import ls.service.GlobalScheduler;
import ls.service.license.SignatureVerifier;
import ls.web.form.MiscSettingsForm;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The fifteen scheduled jobs: what JobScheduler schedules under which condition, and one run of each job
 * that no other test runs, as the scheduler runs it. Seat-pool notifications ride on the same mail set-up.
 */
public class JobSchedulerTest extends AgentTest
{
  /** Scheduled under any condition. */
  private static final String[] ALWAYS = { "LicenseInvalidatorJob", "LeaseExpiratorJob", "DataPurgerJob", "LatestVersionCheckerJob",
      "StatusLoggerJob", "ExpiringLicenseMailerJob", "ReportingJob" };

  @Autowired
  private JobScheduler jobScheduler;

  @Autowired
  private GlobalScheduler globalScheduler;

  @Autowired
  private ActivationService activationService;

  @Autowired
  private SystemSettingsRepository internalStorage;

  @Autowired
  private LeaseExpiratorJob leaseExpirator;

  @Autowired
  private RebelUserStatisticsAggregatorJob userStatisticsAggregator;

  @Autowired
  private StatusLoggerJob statusLogger;

  @Autowired
  private ReportingJob reporting;

  @Autowired
  private OldJavaNotificationJob oldJavaNotification;

  @Autowired
  private RebelSuiteOptimizationJob rebelSuiteOptimization;

  private GreenMail smtp;

  @Before
  public void startSmtp() throws Exception
  {
    smtp = startMailServer();
  }

  @After
  public void stopSmtp()
  {
    smtp.stop();
  }

  @Test
  public void schedulesEachJobUnderItsCondition() throws Exception
  {
    // at start: every job whose condition holds is queued on the global scheduler (a running one is not in the queue)
    ScheduledExecutorService executor = (ScheduledExecutorService) ReflectionTestUtils.getField(globalScheduler, "executor");
    ThreadPoolExecutor pool = (ThreadPoolExecutor) ReflectionTestUtils.getField(executor, "e");
    String queued = "";
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && (queued.isEmpty() || pool.getActiveCount() > 0); Thread.sleep(200))
    {
      queued = Stream.of(pool.getQueue().toArray()).map(String::valueOf).collect(Collectors.joining("\n"));
    }
    for (String job : ArrayUtils.addAll(ALWAYS, "DatabaseBackupJob", "SeatsSamplerJob", "SampleAggregatorJob",
        "BulkStatisticsSamplerJob", "RedeploysSamplerJob", "RebelUserStatisticsAggregatorJob"))
    {
      assertThat(queued).contains("ls.jobs." + job + "@");
    }
    assertThat(queued).doesNotContain("SeatReservationDeactivatorJob@").doesNotContain("OldJavaNotificationJob@");

    // the conditions: charts jobs off, no backup, an old Java; never the seats-cleanup key
    Object activation = AopTestUtils.getTargetObject(activationService);
    ReflectionTestUtils.setField(activation, "disableChartsJobs", true);
    ReflectionTestUtils.setField(activation, "backupEnabled", false);
    OldJavaNotificationJob oldJava = mock(OldJavaNotificationJob.class);
    when(oldJava.isOldJava()).thenReturn(true);
    GlobalScheduler scheduler = mock(GlobalScheduler.class);
    Object target = AopTestUtils.getTargetObject(jobScheduler);
    ReflectionTestUtils.setField(target, "scheduler", scheduler);
    ReflectionTestUtils.setField(target, "oldJavaNotificationJob", oldJava);
    try
    {
      JobRunnable.of(jobScheduler).run();
    }
    finally
    {
      ReflectionTestUtils.setField(target, "scheduler", globalScheduler);
      ReflectionTestUtils.setField(target, "oldJavaNotificationJob", oldJavaNotification);
      ReflectionTestUtils.setField(activation, "disableChartsJobs", false);
      ReflectionTestUtils.setField(activation, "backupEnabled", true);
    }
    Set<String> scheduled = mockingDetails(scheduler).getInvocations().stream()
        .map(invocation -> invocation.getArgument(0) == oldJava ? "OldJavaNotificationJob" : AopUtils.getTargetClass(invocation.getArgument(0)).getSimpleName())
        .collect(Collectors.toSet());
    assertThat(scheduled).containsOnly(ArrayUtils.add(ALWAYS, "OldJavaNotificationJob"));
  }

  @Test
  public void leaseExpiratorExpiresStaleOnlineAndPastOfflineLeases() throws Exception
  {
    Lease fresh = lease(false);
    Lease stale = lease(false);
    Lease offlinePast = lease(true);
    Lease offlineOpen = lease(true);
    db.createSqlUpdate("UPDATE lease SET updated_at = DATEADD('MINUTE', -62, NOW()) WHERE id = " + stale.getId()).execute();
    db.createSqlUpdate("UPDATE lease SET valid_until = DATEADD('DAY', -1, NOW()) WHERE id = " + offlinePast.getId()).execute();
    db.createSqlUpdate("UPDATE lease SET valid_until = NULL WHERE id = " + offlineOpen.getId()).execute();

    leaseExpirator.run();

    assertThat(db.find(Lease.class).where().eq("expired", true).findIds())
        .containsExactlyInAnyOrder(stale.getId(), offlinePast.getId(), offlineOpen.getId()).doesNotContain(fresh.getId());
  }

  @Test
  public void userStatisticsAggregatorSumsTheLastThirtyDaysOfJRebelRedeploys() throws Exception
  {
    lease(false);
    long client = count("SELECT MAX(id) c FROM rebel_client");
    long token = team.getTokens().get(0).getId();
    db.createSqlUpdate("INSERT INTO bulk_statistics (rebel_id, token_id, for_date, redeploys, duration) VALUES "
        + "(" + client + ", " + token + ", DATEADD('DAY', -2, CURRENT_DATE), 3, 10), (" + client + ", " + token + ", DATEADD('DAY', -40, CURRENT_DATE), 5, 100)").execute();
    db.createSqlUpdate("INSERT INTO rebel_user (email, last_stats, created_at) VALUES ('old@example.com', 77, NOW())").execute();

    userStatisticsAggregator.run();

    assertThat(count("SELECT u.last_stats c FROM rebel_user u JOIN rebel_client rc ON rc.rebel_user_id = u.id WHERE rc.id = " + client)).isEqualTo(30);
    assertThat(count("SELECT last_stats c FROM rebel_user WHERE email = 'old@example.com'")).isZero();
  }

  @Test
  public void statusLoggerLogsTheStatusReport()
  {
    ListAppender<ILoggingEvent> appender = new ListAppender<>();
    appender.start();
    Logger logger = (Logger) LoggerFactory.getLogger(StatusLoggerJob.class);
    logger.addAppender(appender);
    try
    {
      statusLogger.run();
    }
    finally
    {
      logger.detachAppender(appender);
    }
    assertThat(appender.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.joining("\n")))
        .contains("License Server GUID : " + internalStorage.getOrCreateGuid()).contains("Number of leases : 0");
  }

  @Test
  public void reportingJobSendsUsageReportsOnlyWhenReportingIsAllowed() throws Exception
  {
    Set<String> before = events().keySet();
    reporting.run();
    String sent = events().entrySet().stream().filter(e -> !before.contains(e.getKey())).map(e -> e.getValue()).collect(Collectors.joining("\n"));
    assertThat(sent).contains("\"event\":\"Identify Event\"").contains("\"event\":\"Statistics\"").contains("\"event\":\"Teams\"");

    MiscSettingsForm misc = settings.getMiscSettings();
    misc.setAllowUsageReporting(false);
    settings.saveMiscSettings(misc);
    int after = events().size();
    reporting.run();
    assertThat(events()).hasSize(after);
  }

  @Test
  public void rebelSuiteOptimizationMovesUsersOfBothProductsToRebelSuite() throws Exception
  {
    AccessToken xrebel = new AccessToken();
    xrebel.setGroup(team);
    xrebel.setProduct(Product.XRebel);
    team.getTokens().add(xrebel);
    groups.save(team);
    license(5);
    license(SeatPoolType.XRebel, 5);
    try (MockedStatic<SignatureVerifier> signature = signatureAccepted())
    {
      assertThat(statusOf(agent("/jrebel/leases", "g1", "ada@example.com"))).isEqualTo("SUCCESS");
      assertThat(statusOf(agent("/jrebel/leases", "guid", "g2", "definedUserId", "ada@example.com", "product", "XRebel"))).isEqualTo("SUCCESS");
      assertThat(statusOf(agent("/jrebel/leases", "g3", "bob@example.com"))).isEqualTo("SUCCESS");
    }
    // no RebelSuite seats to give: nobody is moved
    rebelSuiteOptimization.run();
    assertThat(db.find(RebelUser.class).where().eq("usingRebelSuite", true).findCount()).isZero();
    license(SeatPoolType.RebelSuite, 5);

    rebelSuiteOptimization.run();

    assertThat(db.find(RebelUser.class).where().eq("usingRebelSuite", true).findList()).extracting(RebelUser::getEmail)
        .containsExactly("ada@example.com");
    assertThat(licenses.findRebelSuiteLicenses()).isEmpty();
  }

  @Test
  public void oldJavaNoticeGoesToTheAdministratorsOnceIn180Days() throws Exception
  {
    oldJavaNotification.run();
    assertThat(smtp.getReceivedMessages()).isEmpty();

    String version = System.getProperty("java.specification.version");
    System.setProperty("java.specification.version", "1.7");
    try
    {
      oldJavaNotification.run();
      oldJavaNotification.run();
    }
    finally
    {
      System.setProperty("java.specification.version", version);
    }
    MimeMessage[] mails = smtp.getReceivedMessages();
    assertThat(mails).hasSize(1);
    assertThat(mails[0].getAllRecipients()[0].toString()).isEqualTo("admin@example.com");
    assertThat(internalStorage.getLong(InternalStorage.Key.LAST_NOTIFICATION_TIMESTAMP_OLD_JAVA)).isNotNull();
  }

  @Test
  public void filledSeatPoolIsMailedOnlyWhenTheSettingAllowsIt() throws Exception
  {
    license(2);
    MiscSettingsForm misc = settings.getMiscSettings();
    misc.setSendEmailWhenSeatsRunningOut(false);
    settings.saveMiscSettings(misc);
    try (MockedStatic<SignatureVerifier> signature = signatureAccepted())
    {
      // one seat left of two: "running out soon", but the setting is off
      assertThat(statusOf(agent("/jrebel/leases", "g1", "ada@example.com"))).isEqualTo("SUCCESS");
      misc.setSendEmailWhenSeatsRunningOut(true);
      settings.saveMiscSettings(misc);
      assertThat(statusOf(agent("/jrebel/leases", "g2", "bob@example.com"))).isEqualTo("SUCCESS");
    }
    assertThat(smtp.waitForIncomingEmail(10000, 1)).isTrue();
    Thread.sleep(500);
    MimeMessage[] mails = smtp.getReceivedMessages();
    assertThat(mails).hasSize(1);
    assertThat(mails[0].getSubject()).isEqualTo("JRebel licenses have been exhausted");
  }

  /** A lease of a new agent user of {@link #team}, stored as the agent protocol stores it. */
  private Lease lease(boolean offline)
  {
    String name = "u" + System.nanoTime();
    RebelUser user = new RebelUser();
    user.setEmail(name + "@example.com");
    user.setActive(true);
    user.setCreatedAt(new Date());
    db.save(user);
    RebelClient client = new RebelClient();
    client.setGuid(name);
    client.setRebelUser(user);
    client.setProduct(Product.JRebel);
    db.save(client);
    Lease lease = new Lease();
    lease.setRebel(client);
    lease.setToken(team.getTokens().get(0));
    if (offline)
    {
      lease.prepareOfflineLease(30);
    }
    else
    {
      lease.prepareOnlineLease();
    }
    lease.setUpdatedAt(java.util.Calendar.getInstance());
    db.save(lease);
    return lease;
  }
}
