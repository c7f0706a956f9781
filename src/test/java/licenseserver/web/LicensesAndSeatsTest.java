package licenseserver.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.startsWith;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.reset;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.talnolio.licensing.UserLicense;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import licenseserver.repository.AccessGroupRepository;
import licenseserver.repository.LicenseRepository;
import licenseserver.repository.SeatReservationRepository;
import ls.ApplicationTest;
import ls.entity.LicenseValidationResult;
import ls.jobs.LicenseInvalidatorJob;
import ls.repository.model.AccessGroup;
import ls.repository.model.Event;
import ls.repository.model.EventType;
import ls.repository.model.License;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Product;
import ls.repository.model.SeatPoolType;
import ls.service.LicenseVerifier;
import ls.service.license.SignatureVerifier;
import ls.service.license2.License2;
import ls.service.lmmigration.LmMigrationReportService;
import ls.service.lmmigration.LmMigrateStartedType;
import ls.support.LicenseInitializer;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Licences, the seat status REST API and the migration to License Management, on seats that agents hold.
 * Licence files are refused by the verifier (no maker key); tests that need a valid one say so to the verifier.
 */
public class LicensesAndSeatsTest extends ApplicationTest
{
  /**
   * A spy keeps the real verifier unless a test stubs it. reset(verifier) brings back the real
   * behaviour within a test, and Spring resets the spy after each test.
   */
  @SpyBean
  private LicenseVerifier verifier;

  @Autowired
  private LicenseRepository licenses;

  @Autowired
  private AccessGroupRepository groups;

  @Autowired
  private SeatReservationRepository seats;

  @Autowired
  private LicenseInitializer licenseInitializer;

  @Autowired
  private LicenseInvalidatorJob invalidatorJob;

  @Autowired
  private LmMigrationReportService migrationReport;

  private LicenseServerUser admin;

  @Before
  public void ready() throws Exception
  {
    admin = activateWithAdmin();
    // no licence left from another test: deleting them all frees every seat
    for (License license : licenses.findAllLicenses())
    {
      licenses.deleteLicense(license);
    }
  }

  @Test
  public void licenceFileIsRefusedWithoutTheMakersKey() throws Exception
  {
    // The same refused file goes in by three routes. The JSON error and the flash error come from
    // the multipart upload. The JSON list post answers 200 even when its file is refused, so only
    // the empty table at the end shows it stored nothing.
    byte[] file = licenceFile("refused", "JRebel", 5);
    mvc.perform(fileUpload("/api/licenses").file(new MockMultipartFile("file", file)).accept(MediaType.APPLICATION_JSON).with(as(admin)).with(csrf()))
        .andExpect(jsonPath("$.error").value("License seems to be invalid."));
    mvc.perform(fileUpload("/api/licenses").file(new MockMultipartFile("file", file)).with(as(admin)).with(csrf()))
        .andExpect(redirectedUrl("/licenses")).andExpect(flash().attribute("error", "License seems to be invalid."));
    mvc.perform(post("/api/licenses").contentType(MediaType.APPLICATION_JSON).content("{\"list\":[\"" + Base64.getEncoder().encodeToString(file) + "\"]}")
        .with(as(admin)).with(csrf())).andExpect(status().isOk());

    assertThat(licenses.findAllLicenses()).isEmpty();
  }

  @Test
  public void validLicenceIsSavedOnceAndGivesTeamsTheirTokens() throws Exception
  {
    AccessGroup team = team("Uploaders");
    verifierAccepts();
    byte[] file = licenceFile("valid", "XRebel", 3);
    String base64 = Base64.getEncoder().encodeToString(file);

    // The same file appears twice in one list. Only one copy is saved, and a later upload of it is
    // reported as already imported.
    mvc.perform(post("/api/licenses").contentType(MediaType.APPLICATION_JSON).content("{\"list\":[\"" + base64 + "\",\"" + base64 + "\"]}")
        .with(as(admin)).with(csrf())).andExpect(status().isOk());
    mvc.perform(fileUpload("/api/licenses").file(new MockMultipartFile("file", file)).accept(MediaType.APPLICATION_JSON).with(as(admin)).with(csrf()))
        .andExpect(jsonPath("$.error").value("This license has already been imported."));

    assertThat(db.find(License.class).where().eq("uid", "valid").findCount()).isEqualTo(1);
    // Saving an XRebel licence gives an existing team an XRebel token.
    assertThat(groups.findById(team.getId()).getToken(Product.XRebel)).isNotNull();
    // The file was sent three times but stored once, so there is one upload event.
    assertThat(db.find(Event.class).where().eq("type", EventType.LICENSE_UPLOAD).findCount()).isEqualTo(1);
  }

  @Test
  public void invalidatorKeepsTheFirstOfDuplicatesAndDeletesWhatDoesNotVerify() throws Exception
  {
    // store() skips the verifier, which allows two rows with the same uid.
    License first = store(licenceFile("twice", "XRebel", 1));
    store(licenceFile("twice", "XRebel", 1));

    verifierAccepts();
    // With an accepting verifier, only the duplicate is deleted, and the row with the lowest id is
    // kept.
    invalidatorJob.run();
    assertThat(db.find(License.class).where().eq("uid", "twice").findIds()).containsExactly(first.getId());

    reset(verifier);
    // The real verifier refuses the remaining file, so the second run deletes it.
    invalidatorJob.run();
    assertThat(licenses.findAllLicenses()).isEmpty();
  }

  @Test
  public void licencesAreListedAndDeletingOneFreesSurplusSeats() throws Exception
  {
    AccessGroup team = team("Deleters");
    store(licenceFile("kept", "JRebel", 1));
    License removed = store(licenceFile("removed", "JRebel", 1));
    // Two 1-seat licences give two seats, so both agents are served.
    lease(team, "ann@example.com", "guid-ann").andExpect(jsonPath("$.statusCode").value("SUCCESS"));
    lease(team, "bob@example.com", "guid-bob").andExpect(jsonPath("$.statusCode").value("SUCCESS"));
    assertThat(seats.countActiveUsers(SeatPoolType.JRebel)).isEqualTo(2);

    mvc.perform(get("/licenses").with(as(admin)))
        .andExpect(content().string(allOf(containsString("Licensee kept"), containsString("Licensee removed"))));
    mvc.perform(post("/license/" + removed.getId() + "/delete").with(as(admin)).with(csrf()))
        .andExpect(redirectedUrl("/licenses")).andExpect(flash().attribute("success", "License removed."));

    assertThat(licenses.findLicense(removed.getId())).isNull();
    assertThat(db.find(Event.class).where().eq("type", EventType.LICENSE_REMOVAL).eq("referenceId", removed.getId()).findCount()).isEqualTo(1);
    // One seat is left after the deletion, so one of the two users loses theirs.
    assertThat(seats.countActiveUsers(SeatPoolType.JRebel)).isEqualTo(1);
  }

  @Test
  public void seatStatusAnswersTheApiKeyOfAUserWithRestAccess() throws Exception
  {
    AccessGroup team = team("Scripted");
    store(licenceFile("xrebel", "XRebel", 4));
    store(licenceFile("standalone", "JRebel", 2));
    lease(team, "eve@example.com", "guid-eve").andExpect(jsonPath("$.statusCode").value("SUCCESS"));
    // The REST key is the user's token. Making a new one replaces it, and the old key then gets
    // 401.
    String oldKey = users.findByEmail(admin.getEmail()).getToken();
    mvc.perform(post("/my-profile/api-key").with(as(admin)).with(csrf())).andExpect(status().isOk());
    String key = users.findByEmail(admin.getEmail()).getToken();
    assertThat(key).isNotEqualTo(oldKey);

    // XRebel shows 4 total and 4 free because the only lease is JRebel. The managed JRebel pool
    // has 2 seats with 1 used by eve, so 2 - 1 = 1 is free. No licence carries the suite, so its
    // total is 0.
    mvc.perform(get("/api/status/seats").param("token", key)).andExpect(status().isOk())
        .andExpect(jsonPath("$['seats.xrebel.total']").value(4))
        .andExpect(jsonPath("$['seats.xrebel.free']").value(4))
        .andExpect(jsonPath("$['seats.rebelsuite.total']").value(0))
        .andExpect(jsonPath("$['seats.jrebel.managed.total']").value(2))
        .andExpect(jsonPath("$['seats.jrebel.managed.used']").value(1))
        .andExpect(jsonPath("$['seats.jrebel.free']").value(1));

    mvc.perform(get("/api/status/seats")).andExpect(status().isUnauthorized());
    mvc.perform(get("/api/status/seats").param("token", oldKey)).andExpect(status().isUnauthorized());
    LicenseServerUser lead = createUser("lead@example.com", "password123", roles.findTeamLead());
    // The lead's key is known, but the role lacks REST access, which gives 403 rather than 401.
    mvc.perform(get("/api/status/seats").param("token", lead.getToken())).andExpect(status().isForbidden());
  }

  @Test
  public void migrationTellsAgentsToMoveAndLocksLicencesUntilCancelled() throws Exception
  {
    AccessGroup team = team("Migrators");
    License license = store(licenceFile("migrating", "JRebel", 10));
    lease(team, "cid@example.com", "guid-cid").andExpect(jsonPath("$.statusCode").value("SUCCESS"));

    mvc.perform(post("/migrate/start").with(as(admin)).with(csrf())).andExpect(redirectedUrl("/migrate"));
    // During migration both a client holding a seat and a new one are told to move, and both count
    // as STARTED (2, with cid first).
    lease(team, "cid@example.com", "guid-cid").andExpect(jsonPath("$.statusCode").value("MIGRATE"));
    lease(team, "dan@example.com", "guid-dan").andExpect(jsonPath("$.statusCode").value("MIGRATE"));
    mvc.perform(post("/license/" + license.getId() + "/delete").with(as(admin)).with(csrf()))
        .andExpect(flash().attribute("error", "This action is not allowed while the migration to License Management is in progress."));
    assertThat(licenses.findLicense(license.getId())).isNotNull();
    mvc.perform(get("/migrate/seats-count/JRebel/STARTED").with(as(admin))).andExpect(jsonPath("$.count").value(2))
        .andExpect(jsonPath("$.seats[0].email").value("cid@example.com")).andExpect(jsonPath("$.seats[0].migrationSuccess").value(false));
    assertThat(migrationReport.buildReport(Product.JRebel, LmMigrateStartedType.NOT_STARTED).get("count").asInt()).isZero();

    mvc.perform(post("/migrate/cancel").with(as(admin)).with(csrf())).andExpect(redirectedUrl("/migrate"));
    lease(team, "cid@example.com", "guid-cid").andExpect(jsonPath("$.statusCode").value("SUCCESS"));
    assertThat(db.find(Event.class).where().in("type", EventType.LM_MIGRATE_START, EventType.LM_MIGRATE_STOP).findCount()).isEqualTo(2);

    // the check asks the ZTLM stand-in, which does not know this server's data
    mvc.perform(get("/migrate/check-status").with(as(admin))).andExpect(jsonPath("$.ok").value(false))
        .andExpect(jsonPath("$.title").value("Database not exported. Please follow instructions above for export."));
    // Once the database is exported, the check gets past the export step and fails on the next
    // one.
    mvc.perform(post("/settings/database-export").with(as(admin)).with(csrf())).andExpect(status().isOk());
    mvc.perform(get("/migrate/check-status").with(as(admin))).andExpect(jsonPath("$.ok").value(false))
        .andExpect(jsonPath("$.title").value(startsWith("Your License Server data is not available")));
  }

  /** The verifier accepts any licence file in this test, as it would a file signed with the maker's key. */
  private void verifierAccepts()
  {
    // Builds a valid result from the argument, which is cast to License2, whatever file was given.
    doAnswer(invocation -> LicenseValidationResult.valid(new License((License2) invocation.getArgument(0)))).when(verifier).validate(any());
  }

  /** Stores a licence as a verified upload does. */
  private License store(byte[] file)
  {
    // License2.fromBytes parses the file without checking its signature.
    License license = new License(License2.fromBytes(file));
    licenses.saveLicense(license);
    // Gives existing teams a token for the licence's product, as an upload does.
    licenseInitializer.ensureAccessTokens(license);
    return license;
  }

  private AccessGroup team(String name)
  {
    AccessGroup team = new AccessGroup();
    team.setName(name);
    team.generateAuthToken();
    groups.save(team);
    return team;
  }

  /** An agent asks for a lease; its signature is taken as the maker's agents make it. */
  private ResultActions lease(AccessGroup team, String email, String guid) throws Exception
  {
    // The static mock lives only inside this try. MockMvc runs the request synchronously, so it
    // has finished before the mock closes, and the returned ResultActions holds the recorded
    // response.
    try (MockedStatic<SignatureVerifier> signatures = mockStatic(SignatureVerifier.class))
    {
      signatures.when(() -> SignatureVerifier.verify(anyString(), any())).thenReturn(true);
      return mvc.perform(post("/jrebel/leases").param("token", team.getAuthToken()).param("guid", guid).param("definedUserId", email)
          .param("clientTime", String.valueOf(System.currentTimeMillis())).param("randomness", "cmFuZG9t").param("signature", "c2lnbmVk")
          .param("rebelVersion", "2020.1.0"));
    }
  }

  /** A licence file as the maker issues it: the serialized attributes and a signature (here not the maker's). */
  private static byte[] licenceFile(String uid, String product, int seats) throws IOException
  {
    // The attribute names and value types are the ones License2 reads. The licence is valid from a
    // day ago until a year ahead.
    Map<String, Object> attributes = new HashMap<>();
    attributes.put("uid", uid);
    attributes.put("Product", product);
    attributes.put("Type", "managed");
    attributes.put("Seats", seats);
    attributes.put("Name", "Licensee " + uid);
    attributes.put("validFrom", DateUtils.addDays(new Date(), -1));
    attributes.put("validUntil", DateUtils.addYears(new Date(), 1));
    UserLicense license = new UserLicense();
    // The fields are set by reflection under these exact names, so renaming them in UserLicense
    // breaks this helper.
    ReflectionTestUtils.setField(license, "license", serialize((Serializable) attributes));
    ReflectionTestUtils.setField(license, "signature", new byte[128]);
    // The file is the Java serialization of a UserLicense, and it holds the serialized attribute
    // map.
    return serialize(license);
  }

  private static byte[] serialize(Serializable object) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes))
    {
      out.writeObject(object);
    }
    return bytes.toByteArray();
  }
}
