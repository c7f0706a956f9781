package ls;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import licenseserver.repository.AccessGroupRepository;
import licenseserver.repository.LicenseRepository;
import ls.repository.model.AccessGroup;
import ls.repository.model.AccessToken;
import ls.repository.model.License;
import ls.repository.model.Product;
import ls.repository.model.SeatPoolType;
import ls.service.license.SignatureVerifier;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.Before;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Base of the tests of the agent protocol: a ready server with a team, its licence rows stored as a
 * verified upload stores them, and agent requests.
 */
public abstract class AgentTest extends ApplicationTest
{
  /**
   * Emptied in this order before every test, because the context and its database stay up for the
   * whole test class. Any table that agent requests fill belongs in this list.
   */
  private static final String[] AGENT_TABLES = { "lm_migration_status", "statistics", "bulk_statistics", "bulk_statistics_changes",
      "redeploys_sample", "lease", "seat_reservation", "rebel_client", "rebel_user", "license", "whitelisted_domain" };

  @Autowired
  protected AccessGroupRepository groups;

  @Autowired
  protected LicenseRepository licenses;

  /** A team with a JRebel token and no limits. */
  protected AccessGroup team;

  @Before
  public void setUpAgentData() throws Exception
  {
    // Runs only once per class. Later tests find the server ready and reuse the administrator the
    // first test created.
    activateWithAdmin();
    for (String table : AGENT_TABLES)
    {
      db.createSqlUpdate("DELETE FROM " + table).execute();
    }
    // The first whitelisted domain turns domain verification on, and settings outlive a test, so
    // each test starts with it off again.
    settings.setEmailDomainVerification(false);
    // Teams are not in the emptied tables, so each test adds its own team next to those of earlier
    // tests.
    team = team(null, null);
  }

  protected AccessGroup team(Integer maxUsers, String subnetMask)
  {
    AccessGroup group = new AccessGroup();
    // A random name keeps it distinct from teams that earlier tests left behind.
    group.setName("Team " + UUID.randomUUID());
    group.generateAuthToken();
    group.setSubnetMask(subnetMask);
    AccessToken token = new AccessToken();
    token.setGroup(group);
    token.setProduct(Product.JRebel);
    token.setMaxUsers(maxUsers);
    // A mutable list; the singleton list on its own could not be added to.
    group.setTokens(new ArrayList<>(Collections.singletonList(token)));
    groups.save(group);
    return group;
  }

  /** Stores a managed JRebel licence, valid since yesterday for a year. */
  protected License license(int seats)
  {
    return license(SeatPoolType.JRebel, seats);
  }

  /** Stores a managed licence of the pool, valid since yesterday for a year. */
  protected License license(SeatPoolType pool, int seats)
  {
    License license = new License();
    license.setUid(UUID.randomUUID().toString());
    license.setSeatPoolType(pool);
    license.setType("managed");
    license.setSeats(seats);
    // Starts a day back so the licence is already in force when the test's requests arrive.
    license.setValidFrom(DateUtils.addDays(new Date(), -1));
    license.setValidUntil(DateUtils.addYears(new Date(), 1));
    licenses.saveLicense(license);
    return license;
  }

  /** An agent request of the given installation and user, to {@link #team}. */
  protected MockHttpServletRequestBuilder agent(String path, String guid, String email)
  {
    return agent(path, "guid", guid, "definedUserId", email);
  }

  /** An agent request to {@link #team}; name/value pairs replace the default parameters, a null value leaves one out. */
  protected MockHttpServletRequestBuilder agent(String path, String... params)
  {
    // Keeps insertion order, so parameters go out in this order. An override keeps its key's place
    // and only changes the value.
    Map<String, String> values = new LinkedHashMap<>();
    values.put("token", team.getAuthToken());
    values.put("product", "JRebel");
    values.put("username", "dev");
    values.put("rebelVersion", "2023.4.0");
    values.put("clientTime", String.valueOf(System.currentTimeMillis()));
    values.put("signature", "c2lnbmF0dXJl");
    // Names and values come in pairs; an odd number of arguments throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < params.length; i += 2)
    {
      values.put(params[i], params[i + 1]);
    }
    MockHttpServletRequestBuilder request = post(path);
    values.forEach((name, value) -> {
      // Leaving the parameter out is how a test sends a request without it.
      if (value != null)
      {
        request.param(name, value);
      }
    });
    return request;
  }

  /** Whitelists an email domain as the administrator does; the first one turns domain verification on. */
  protected void whitelist(String domain) throws Exception
  {
    // The domain is put into the JSON as it is, so it must hold no quote or backslash.
    mvc.perform(post("/api/whitelisted-domains").with(as(users.findByEmail("admin@example.com"))).with(csrf())
        .contentType(MediaType.APPLICATION_JSON).content("{\"domain\":\"" + domain + "\"}"))
        .andExpect(status().isOk());
  }

  protected JsonNode json(MockHttpServletRequestBuilder request) throws Exception
  {
    // Any status other than 200 fails the test before the body is parsed.
    String body = mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    return new ObjectMapper().readTree(body);
  }

  protected String statusOf(MockHttpServletRequestBuilder request) throws Exception
  {
    // An absent statusCode gives an empty string here, not an exception.
    return json(request).path("statusCode").asText();
  }

  /** Makes the agent signature check answer yes until closed; only for the calling test's own requests. */
  protected static MockedStatic<SignatureVerifier> signatureAccepted()
  {
    // Mockito's static mock acts only on the calling thread. The caller must close it, as with
    // try-with-resources; another mockStatic of the class on this thread fails while this one is
    // open.
    MockedStatic<SignatureVerifier> verifier = Mockito.mockStatic(SignatureVerifier.class);
    verifier.when(() -> SignatureVerifier.verify(anyString(), any())).thenReturn(true);
    return verifier;
  }

  protected long count(String sql)
  {
    // The query must return exactly one row, with its count aliased as c.
    return db.createSqlQuery(sql).findUnique().getLong("c");
  }
}
