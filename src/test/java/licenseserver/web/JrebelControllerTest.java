package licenseserver.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import ls.AgentTest;
import ls.jobs.RedeploysSamplerJob;
import ls.repository.model.AccessGroup;
import ls.service.license.SignatureVerifier;
import ls.util.DateFormats;
import ls.web.form.MiscSettingsForm;

import org.junit.Test;
import org.mockito.MockedStatic;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

// the test runs the statistics samplers itself
@TestPropertySource(properties = "rebel.ls.disableChartsJobs=true")
public class JrebelControllerTest extends AgentTest
{
  @Autowired
  private RedeploysSamplerJob redeploysSampler;

  @Test
  public void leasesGiveSignedOnlineAndClampedOfflineLeases() throws Exception
  {
    license(5);
    try (MockedStatic<SignatureVerifier> signature = signatureAccepted())
    {
      JsonNode online = json(agent("/jrebel/leases", "g1", "ada@example.com").param("randomness", "abc"));
      assertThat(online.path("statusCode").asText()).isEqualTo("SUCCESS");
      assertThat(online.path("signature").asText()).isNotEmpty();
      assertThat(online.path("offline").asBoolean()).isFalse();
      assertThat(online.path("seatPoolType").asText()).isNotEmpty();

      // Asking for 40 offline days is cut to 15. The offline lease keeps the online lease's id
      // instead of making a new one.
      JsonNode offline = json(agent("/agent/leases-reserve-seat", "g1", "ada@example.com").param("offline", "true").param("offlineDays", "40"));
      assertThat(offline.path("statusCode").asText()).isEqualTo("SUCCESS");
      assertThat(offline.path("offline").asBoolean()).isTrue();
      assertThat(offline.path("id").asLong()).isEqualTo(online.path("id").asLong());
      // Whole days between validFrom and validUntil, e.g. 15 × 86,400,000 ms gives 15.
      long days = TimeUnit.MILLISECONDS.toDays(offline.path("validUntil").asLong() - offline.path("validFrom").asLong());
      assertThat(days).isEqualTo(15);
      // the offline report, built while the request could still load the lease's client, reaches the stand-in
      String report = null;
      // Poll up to 100 times, 100 ms apart (about 10 s), because the report arrives
      // asynchronously.
      for (int i = 0; report == null && i < 100; i++, Thread.sleep(100))
      {
        report = events().values().stream().filter(e -> e.contains("Offline Seat Acquired")).findFirst().orElse(null);
      }
      assertThat(report).contains("\"Installation GUID\":\"g1\"").contains("\"Period\":15");

      assertThat(statusOf(agent("/agent/validate-connection", "g1", "ada@example.com"))).isEqualTo("SUCCESS");
    }
    // Both leases share a single active seat reservation.
    assertThat(count("SELECT count(*) c FROM seat_reservation WHERE is_active")).isEqualTo(1);
  }

  @Test
  public void offlineLeasesCanBeForbidden() throws Exception
  {
    license(5);
    // Changed through the settings form and restored in finally, so later tests can still take
    // offline leases.
    MiscSettingsForm form = settings.getMiscSettings();
    form.setForbidOfflineTokens(true);
    settings.saveMiscSettings(form);
    try (MockedStatic<SignatureVerifier> signature = signatureAccepted())
    {
      assertThat(statusOf(agent("/jrebel/leases", "g1", "ada@example.com").param("offline", "true")))
          .isEqualTo("OFFLINE_LEASES_FORBIDDEN");
    }
    finally
    {
      form.setForbidOfflineTokens(false);
      settings.saveMiscSettings(form);
    }
  }

  @Test
  public void seatsAreRefusedWhenTheTeamLimitOrThePoolIsExhausted() throws Exception
  {
    license(2);
    try (MockedStatic<SignatureVerifier> signature = signatureAccepted())
    {
      AccessGroup unlimited = team;
      // Requests below are made under whichever team this field holds. This team allows one seat,
      // so bob is refused by the team limit.
      team = team(1, null);
      assertThat(statusOf(agent("/jrebel/leases", "g1", "ada@example.com"))).isEqualTo("SUCCESS");
      assertThat(statusOf(agent("/jrebel/leases", "g2", "bob@example.com"))).isEqualTo("TEAM_LIMIT_EXCEEDED");
      team = unlimited;
      // Back in the unlimited team, cy takes the second of the two licensed seats, which leaves
      // none for dee.
      assertThat(statusOf(agent("/jrebel/leases", "g3", "cy@example.com"))).isEqualTo("SUCCESS");
      assertThat(statusOf(agent("/jrebel/leases", "g4", "dee@example.com"))).isEqualTo("SEATS_EXHAUSTED");
    }
  }

  @Test
  public void seatMovedLessThanAnHourAgoIsNotMovedBack() throws Exception
  {
    license(5);
    try (MockedStatic<SignatureVerifier> signature = signatureAccepted())
    {
      assertThat(statusOf(agent("/jrebel/leases", "laptop", "ada@example.com"))).isEqualTo("SUCCESS");
      assertThat(statusOf(agent("/jrebel/leases", "desktop", "ada@example.com"))).isEqualTo("SUCCESS");
      // ada's desktop took the seat, and moving it back to the laptop within an hour is refused.
      assertThat(statusOf(agent("/jrebel/leases", "laptop", "ada@example.com"))).isEqualTo("SEAT_RESERVED_LESS_THAN_A_HOUR_AGO");
    }
  }

  @Test
  public void leaseRenewalAndLicenseStatus() throws Exception
  {
    license(5);
    try (MockedStatic<SignatureVerifier> signature = signatureAccepted())
    {
      long id = json(agent("/jrebel/leases", "g1", "ada@example.com")).path("id").asLong();

      // Renewal posts to /jrebel/leases/{id}, keeps the id and is signed again.
      JsonNode renewed = json(agent("/jrebel/leases/" + id, "g1", "ada@example.com"));
      assertThat(renewed.path("statusCode").asText()).isEqualTo("SUCCESS");
      assertThat(renewed.path("id").asLong()).isEqualTo(id);
      assertThat(renewed.path("signature").asText()).isNotEmpty();

      // Every lease is marked expired directly in the database, so the renewal fails.
      db.createSqlUpdate("UPDATE lease SET expired = TRUE").execute();
      assertThat(statusOf(agent("/jrebel/leases/" + id, "g1", "ada@example.com"))).isEqualTo("LEASE_EXPIRED");

      JsonNode status = json(agent("/agent/license-status", "g1", "ada@example.com"));
      // License status still succeeds with the lease expired.
      assertThat(status.path("statusCode").asText()).isEqualTo("SUCCESS");
      assertThat(status.path("company").asText()).isEqualTo("Example Ltd");
    }
  }

  @Test
  public void reactivationFreesTheOldSeatAndMigrationIsRecorded() throws Exception
  {
    license(5);
    try (MockedStatic<SignatureVerifier> signature = signatureAccepted())
    {
      assertThat(statusOf(agent("/jrebel/leases", "old", "ada@example.com"))).isEqualTo("SUCCESS");
      // reactivated by another user: the old user's only installation gives up its seat
      assertThat(statusOf(agent("/jrebel/on-reactivate", "new", "bob@example.com").param("oldGuid", "old"))).isEqualTo("SUCCESS");
      // Nothing is active afterwards: on-reactivate frees the old seat and lease without taking
      // any for the new GUID.
      assertThat(count("SELECT count(*) c FROM seat_reservation WHERE is_active")).isEqualTo(0);
      assertThat(count("SELECT count(*) c FROM lease WHERE NOT expired")).isEqualTo(0);

      assertThat(statusOf(agent("/agent/client-migrated", "new", "bob@example.com").param("success", "false").param("error", "no route")))
          .isEqualTo("SUCCESS");
      // A failed migration is stored with success false and its error text.
      assertThat(count("SELECT count(*) c FROM lm_migration_status WHERE NOT success AND error = 'no route'")).isEqualTo(1);
    }
  }

  @Test
  public void featuresAnswerWithoutAuthentication() throws Exception
  {
    // A plain POST with no signature mock; features needs neither.
    JsonNode features = json(post("/agent/features"));
    // Compared as exact JSON, so the key order and all three flags are fixed.
    assertThat(features.path("features").toString())
        .isEqualTo("{\"on-reactivate\":true,\"bulk-statistics\":true,\"offline-lease\":true}");
    assertThat(features.path("serverGuid").asText()).isNotEmpty();
  }

  @Test
  public void statisticsAreStoredAndSampledAsTimeSaved() throws Exception
  {
    long today = DateFormats.today().getTime();
    try (MockedStatic<SignatureVerifier> signature = signatureAccepted())
    {
      assertThat(statusOf(agent("/jrebel/statistics", "g1", "ada@example.com").param("duration", "10").param("redeploys", "3")))
          .isEqualTo("SUCCESS");
      // Bulk redeploys are [timestamp, count] pairs. 2 + 3 are stored as one row with redeploys 5.
      assertThat(statusOf(agent("/agent/bulk-statistics", "g1", "ada@example.com").param("duration", "20")
          .param("redeploys", "[[" + today + ",2],[" + (today + 1000) + ",3]]"))).isEqualTo("SUCCESS");
    }
    assertThat(count("SELECT count(*) c FROM statistics WHERE duration = 10 AND redeploys = 3")).isEqualTo(1);
    assertThat(count("SELECT count(*) c FROM bulk_statistics WHERE redeploys = 5 AND duration = 20")).isEqualTo(1);
    // The bulk upload leaves one pending change for the sampler.
    assertThat(count("SELECT count(*) c FROM bulk_statistics_changes")).isEqualTo(1);

    // One sample is written, and the pending change is consumed by it.
    assertThat(redeploysSampler.runSampler()).isEqualTo(1);
    long tokenId = team.getTokens().get(0).getId();
    // Daily sample value for the token: 5 redeploys × 20 duration × 1000 = 100,000.
    assertThat(count("SELECT value c FROM redeploys_sample WHERE interval = " + Calendar.DATE + " AND token_id = " + tokenId))
        .isEqualTo(5 * 20 * 1000);
    assertThat(count("SELECT count(*) c FROM bulk_statistics_changes")).isEqualTo(0);
  }
}
