package ls.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.util.GreenMail;

import java.io.File;
import java.util.Calendar;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipFile;

import javax.mail.internet.MimeMessage;

import licenseserver.repository.AccessTokenRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.ApplicationTest;
import ls.repository.model.AccessToken;
import ls.repository.model.InternalStorage;
import ls.repository.model.Lease;
import ls.repository.model.License;
import ls.repository.model.Product;
import ls.repository.model.RebelClient;
import ls.repository.model.RebelUser;
import ls.repository.model.SeatPoolType;
import ls.repository.model.Statistics;
import ls.service.ActivationService;
import ls.util.DateFormats;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * One run of each scheduled job that came with the data model, on data it changes.
 */
public class JobsTest extends ApplicationTest
{
  @Autowired
  private BulkStatisticsSamplerJob bulkStatisticsSampler;

  @Autowired
  private DataPurgerJob dataPurger;

  @Autowired
  private DatabaseBackupJob databaseBackup;

  @Autowired
  private ExpiringLicenseMailerJob expiringLicenseMailer;

  @Autowired
  private AccessTokenRepository tokens;

  @Autowired
  private SystemSettingsRepository internalStorage;

  @Autowired
  private ActivationService activationService;

  @Autowired
  private NamedParameterJdbcTemplate jdbc;

  @Test
  public void bulkStatisticsSamplerAddsReportsToTheDailyRow()
  {
    RebelClient client = client("stats");
    AccessToken token = tokens.findTotalToken(Product.JRebel);
    Date today = DateFormats.today();
    // The day's row already holds 2 redeploys averaging 10, written through SQL as a previous
    // sampling would leave it.
    db.createSqlUpdate("INSERT INTO bulk_statistics (rebel_id, token_id, for_date, redeploys, duration) VALUES (:rebel, :token, :day, 2, 10)")
      .setParameter("rebel", client.getId()).setParameter("token", token.getId()).setParameter("day", today).execute();
    db.save(statistics(client, token, DateUtils.addHours(today, 9), 3, 20));
    db.save(statistics(client, token, DateUtils.addHours(today, 10), 1, 40));

    bulkStatisticsSampler.run();

    // 6 redeploys, weighted average duration (2 * 10 + 3 * 20 + 1 * 40) / 6
    assertThat(jdbc.getJdbcOperations().queryForMap("SELECT redeploys, duration, aggregated FROM bulk_statistics WHERE rebel_id = ?", client.getId()))
      .containsEntry("REDEPLOYS", 6).containsEntry("DURATION", 20).containsEntry("AGGREGATED", true);
    // The raw samples are removed once added to the daily row.
    assertThat(db.find(Statistics.class).findCount()).isZero();
  }

  @Test
  public void dataPurgerDeletesOnlyOldExpiredLeases()
  {
    RebelClient client = client("leases");
    AccessToken token = tokens.findTotalToken(Product.JRebel);
    // Only this lease, expired and 40 days old, is purged. An expired one 5 days old and an active
    // one 40 days old stay.
    lease(client, token, true, -40);
    Lease recentExpired = lease(client, token, true, -5);
    Lease oldActive = lease(client, token, false, -40);

    dataPurger.run();

    // Limited to this client, since other tests of the class share the database.
    assertThat(db.find(Lease.class).where().eq("rebel.id", client.getId()).findIds())
      .containsExactlyInAnyOrder(recentExpired.getId(), oldActive.getId());
  }

  @Test
  public void databaseBackupKeepsTheTwoNewestBackups() throws Exception
  {
    File dir = activationService.getBackupDir();
    // mkdirs() returns false for a directory that already exists, hence the second check.
    assertThat(dir.mkdirs() || dir.isDirectory()).isTrue();
    File older = new File(dir, "db-older.zip");
    File newest = new File(dir, "db-newest.zip");
    assertThat(older.createNewFile() && newest.createNewFile()).isTrue();
    // Backups are rotated by these two keys: after the run, the newest becomes the older and the
    // previous older file is deleted.
    internalStorage.putValue(InternalStorage.Key.OLDER_BACKUP, older.getAbsolutePath());
    internalStorage.putValue(InternalStorage.Key.NEWEST_BACKUP, newest.getAbsolutePath());

    databaseBackup.run();

    String backup = internalStorage.getString(InternalStorage.Key.NEWEST_BACKUP);
    try (ZipFile zip = new ZipFile(backup))
    {
      assertThat(zip.getEntry("ls-db.h2.db")).isNotNull();
    }
    assertThat(internalStorage.getOlderBackup()).isEqualTo(newest.getAbsolutePath());
    assertThat(newest).exists();
    assertThat(older).doesNotExist();
  }

  @Test
  public void expiringLicenseMailerMailsTheAdministratorsOnce() throws Exception
  {
    // The administrator is the one recipient the mail should have.
    activateWithAdmin();
    License license = new License();
    license.setSeatPoolType(SeatPoolType.JRebel);
    license.setType("managed");
    license.setSeats(10);
    // Ten days ahead, so the licence counts as expiring soon.
    license.setValidUntil(DateUtils.addDays(new Date(), 10));
    db.save(license);
    // with the mail server down the notice is not sent, so it is due again on the next run
    startMailServer().stop();
    // Captured so the failed run can be shown to leave the timestamp unchanged.
    Date lastNotification = internalStorage.getLastExpiringLicenseNotification();
    expiringLicenseMailer.run();
    assertThat(internalStorage.getLastExpiringLicenseNotification()).isEqualTo(lastNotification);

    GreenMail smtp = startMailServer();
    try
    {
      // Taken before the runs, so the stored notification time must be at or after it.
      Date before = new Date();

      expiringLicenseMailer.run();
      // The second run must send nothing, as the notice was recorded by the first.
      expiringLicenseMailer.run();

      MimeMessage[] mails = smtp.getReceivedMessages();
      assertThat(mails).hasSize(1);
      assertThat(mails[0].getSubject()).isEqualTo("JRebel License will expire soon");
      assertThat(Arrays.toString(mails[0].getAllRecipients())).isEqualTo("[admin@example.com]");
      assertThat(internalStorage.getLastExpiringLicenseNotification()).isAfterOrEqualsTo(before);
    }
    finally
    {
      smtp.stop();
    }
  }

  private RebelClient client(String name)
  {
    RebelUser user = new RebelUser();
    user.setEmail(name + "@example.com");
    user.setActive(true);
    user.setCreatedAt(new Date());
    db.save(user);
    RebelClient client = new RebelClient();
    client.setGuid("guid-" + name);
    client.setRebelUser(user);
    client.setProduct(Product.JRebel);
    db.save(client);
    return client;
  }

  private static Statistics statistics(RebelClient client, AccessToken token, Date at, int redeploys, int duration)
  {
    Statistics statistics = new Statistics();
    statistics.setRebel(client);
    statistics.setToken(token);
    statistics.setRedeploys(redeploys);
    statistics.setDuration(duration);
    statistics.setCreatedAt(at);
    return statistics;
  }

  private Lease lease(RebelClient client, AccessToken token, boolean expired, int updatedDaysAgo)
  {
    Lease lease = new Lease();
    lease.setRebel(client);
    lease.setToken(token);
    lease.prepareOfflineLease(30);
    lease.setExpired(expired);
    Calendar updated = Calendar.getInstance();
    updated.add(Calendar.DAY_OF_MONTH, updatedDaysAgo);
    lease.setUpdatedAt(updated);
    db.save(lease);
    return lease;
  }
}
