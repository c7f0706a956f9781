package ls.web.filter;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;

import ls.AgentTest;
import ls.repository.model.RebelUser;
import ls.service.license.SignatureVerifier;

import org.junit.Test;
import org.mockito.MockedStatic;

public class AuthenticateFilterTest extends AgentTest
{
  @Test
  public void realAgentRequestGetsTheSignatureError() throws Exception
  {
    license(5);
    assertThat(statusOf(agent("/jrebel/leases", "g1", "ada@example.com"))).isEqualTo("SIGNATURE_ERROR");
    assertThat(count("SELECT count(*) c FROM rebel_client")).isZero();
  }

  @Test
  public void refusesRequestsTheTeamDoesNotAllow() throws Exception
  {
    license(5);
    String subnetTeam = team(null, "10.1.0.0/16").getAuthToken();
    RebelUser blocked = new RebelUser();
    blocked.setEmail("blocked@example.com");
    blocked.setActive(false);
    db.save(blocked);
    whitelist("example.com");

    String[][] cases = {
        // expected status, path, parameters that differ from a valid request
        { "INVALID_CREDENTIALS", "/jrebel/leases", "token", null },
        { "INVALID_CREDENTIALS", "/jrebel/leases", "token", "no-such-team" },
        { "SEATS_EXHAUSTED", "/agent/leases", "product", "XRebel" },
        { "MISSING_CREDENTIALS", "/jrebel/leases", "guid", null },
        { "MISSING_PRODUCT", "/agent/leases", "product", null },
        { "EMAIL_REQUIRED", "/jrebel/leases", "definedUserId", " " },
        { "INVALID_EMAIL", "/jrebel/leases", "definedUserId", "ada-at-example.com" },
        { "INVALID_SUBNET", "/jrebel/leases", "token", subnetTeam },
        { "REBEL_USER_BLOCKED", "/jrebel/leases", "definedUserId", "blocked@example.com" },
        { "INVALID_EMAIL_DOMAIN", "/agent/statistics", "definedUserId", "eve@example.org" },
    };
    List<String> answers = new ArrayList<>();
    try (MockedStatic<SignatureVerifier> signature = signatureAccepted())
    {
      for (String[] c : cases)
      {
        answers.add(statusOf(agent(c[1], "guid", "g1", "definedUserId", "ada@example.com", c[2], c[3])));
      }
    }
    List<String> expected = new ArrayList<>();
    for (String[] c : cases)
    {
      expected.add(c[0]);
    }
    assertThat(answers).isEqualTo(expected);
    assertThat(count("SELECT count(*) c FROM rebel_client")).isZero();
    assertThat(count("SELECT count(*) c FROM event WHERE type = 'REBEL_USER_INVALID_EMAIL_DOMAIN'")).isEqualTo(1);
  }
}
