package licenseserver.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import javax.mail.internet.MimeMessage;

import licenseserver.repository.CsvDownloadCounter;
import licenseserver.repository.SeatReservationRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.AgentTest;
import ls.repository.model.AccessGroup;
import ls.repository.model.Event;
import ls.repository.model.EventType;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Product;
import ls.repository.model.SeatPoolType;
import ls.service.license.SignatureVerifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Teams as TeamsController and TeamInvitationController manage them, and what agents get with a team's URL.
 * Mails go through the stored SMTP settings to a local GreenMail.
 */
public class TeamsControllerTest extends AgentTest {

  @Autowired private SystemSettingsRepository internalStorage;
  @Autowired private SeatReservationRepository seats;

  private LicenseServerUser admin;
  private GreenMail smtp;

  @Before
  public void ready() throws Exception {
    admin = activateWithAdmin();
    smtp = startMailServer();
  }

  @After
  public void stopSmtp() {
    smtp.stop();
  }

  @Test
  public void adminCreatesTeamAndTheNewTeamLeadIsInvited() throws Exception {
    mvc.perform(teamForm("/rest/token/validate", null, "Alpha", "alpha.lead@example.com").with(as(admin)))
        .andExpect(jsonPath("$.isNewUser").value(true)).andExpect(jsonPath("$.teamName").value("Alpha"));
    // An admin saving a team with an unknown lead gets isCloseImmediately false; a lead saving
    // their own team below gets true.
    mvc.perform(teamForm("/rest/token/save", null, "Alpha", "alpha.lead@example.com").with(as(admin)))
        .andExpect(jsonPath("$.teamName").value("Alpha")).andExpect(jsonPath("$.userAdded").value(true))
        .andExpect(jsonPath("$.isEmailSuccess").value(true)).andExpect(jsonPath("$.isCloseImmediately").value(false));

    AccessGroup team = team("Alpha");
    // teamForm's JRebel limit of 2 is stored.
    assertThat(team.getToken(Product.JRebel).getMaxUsers()).isEqualTo(2);
    assertThat(team.getToken(Product.XRebel).isActive()).isFalse();
    LicenseServerUser lead = users.findByEmail("alpha.lead@example.com");
    assertThat(lead.isPending()).isTrue();
    assertThat(lead.isTeamLead()).isTrue();
    assertThat(lead.getTeamIds()).containsExactly(team.getId());
    // The creation is recorded once, with the team's id as the event's reference.
    assertThat(events(EventType.ACCESS_TOKEN_CREATION, team)).isEqualTo(1);
    MimeMessage mail = mail("alpha.lead@example.com");
    assertThat(mail.getSubject()).isEqualTo("Create your Examplesoft License Server account");
    assertThat(GreenMailUtil.getBody(mail)).contains("/user/activation/");

    // The team list shows the team URL: the server address followed by the team's auth token.
    mvc.perform(get("/token/").with(as(admin)))
        .andExpect(content().string(containsString("http://localhost/" + team.getAuthToken())));
    // The name check trims and ignores case, so " ALPHA " clashes with "Alpha". The error comes
    // back as a 400 with messages listed per field.
    mvc.perform(teamForm("/rest/token/validate", null, " ALPHA ", null).with(as(admin)))
        .andExpect(status().isBadRequest()).andExpect(jsonPath("$.name[0]").value("Team with the same name already exists."));
  }

  @Test
  public void teamLeadSeesAndEditsOnlyOwnTeams() throws Exception {
    // The lead leads one team and no one leads the other. The list shows the lead only their own.
    LicenseServerUser lead = createUser("lead@example.com", "password123", roles.findTeamLead());
    AccessGroup own = create("Own", lead.getEmail());
    create("Other", null);
    mvc.perform(get("/token/").with(as(lead)))
        .andExpect(content().string(containsString("Own"))).andExpect(content().string(org.hamcrest.Matchers.not(containsString("Other"))));

    mvc.perform(teamForm("/rest/token/save", own.getId(), "Own renamed", lead.getEmail()).with(as(lead)))
        .andExpect(jsonPath("$.isCloseImmediately").value(true));
    assertThat(groups.findById(own.getId()).getName()).isEqualTo("Own renamed");
    // A lead cannot create teams, and the answer names the missing permission.
    mvc.perform(teamForm("/rest/token/save", null, "Mine", null).with(as(lead))).andExpect(content().string(containsString("missing permission")));
    // Nor save a team they do not lead. That attempt is a 400.
    mvc.perform(teamForm("/rest/token/save", team("Other").getId(), "Took", null).with(as(lead))).andExpect(status().isBadRequest());
    // Neither attempt leaves a team behind under its new name.
    assertThat(groups.nameExists("Mine")).isFalse();
    assertThat(groups.nameExists("Took")).isFalse();
  }

  @Test
  public void renamingAndChangingTheLeadToAnExistingUserMailsThem() throws Exception {
    AccessGroup team = create("Beta", null);
    LicenseServerUser other = createUser("other@example.com", "password123", roles.findTeamLead());

    // The new lead already has an account. Validate reports isNewUser false and save adds no user,
    // but they are still mailed.
    mvc.perform(teamForm("/rest/token/validate", team.getId(), "Gamma", other.getEmail()).with(as(admin)))
        .andExpect(jsonPath("$.isNewUser").value(false));
    mvc.perform(teamForm("/rest/token/save", team.getId(), "Gamma", other.getEmail()).with(as(admin)))
        .andExpect(jsonPath("$.userAdded").value(false)).andExpect(jsonPath("$.isEmailSuccess").value(true));

    AccessGroup renamed = groups.findById(team.getId());
    assertThat(renamed.getName()).isEqualTo("Gamma");
    // Renaming keeps the auth token, so the team URL stays the same.
    assertThat(renamed.getAuthToken()).isEqualTo(team.getAuthToken());
    assertThat(users.findById(other.getId()).getTeamIds()).containsExactly(team.getId());
    MimeMessage mail = mail(other.getEmail());
    assertThat(mail.getSubject()).isEqualTo("Examplesoft License Server - new team assigned to you");
    assertThat(GreenMailUtil.getBody(mail)).contains("team Gamma");
  }

  @Test
  public void regeneratingGivesANewTeamUrlAndTheOldOneStopsWorking() throws Exception {
    AccessGroup team = create("Delta", null);
    mvc.perform(post("/token/" + team.getId() + "/regenerate").with(as(admin)).with(csrf()))
        .andExpect(redirectedUrl("/token/")).andExpect(flash().attribute("success", containsString("New team URL")));

    String newToken = groups.findById(team.getId()).getAuthToken();
    assertThat(newToken).isNotEqualTo(team.getAuthToken());
    assertThat(events(EventType.ACCESS_TOKEN_REGENERATION, team)).isEqualTo(1);
    // `team` still holds the token from before regenerating, so this agent presents the old one
    // and is refused.
    assertThat(statusOf(agent(team, "old@example.com", "guid-old"))).isEqualTo("INVALID_CREDENTIALS");
    // the new token passes the token check and stops at the signature, which only the maker's agents make
    assertThat(statusOf(agent(groups.findById(team.getId()), "new@example.com", "guid-new"))).isEqualTo("SIGNATURE_ERROR");
  }

  @Test
  public void deletingTheTeamReleasesItsSeats() throws Exception {
    AccessGroup team = create("Epsilon", null);
    license(5);
    // Signatures pass only inside this block. Both agents get a JRebel seat, which fills the
    // team's limit of 2.
    try (MockedStatic<SignatureVerifier> signatures = signatureAccepted()) {
      assertThat(statusOf(agent(team, "ann@example.com", "guid-ann"))).isEqualTo("SUCCESS");
      assertThat(statusOf(agent(team, "bob@example.com", "guid-bob"))).isEqualTo("SUCCESS");
    }
    mvc.perform(get("/token/").with(as(admin))).andExpect(content().string(containsString("JRebel: 2 of 2")));
    assertThat(seats.countActiveUsers(SeatPoolType.JRebel)).isEqualTo(2);

    mvc.perform(post("/token/" + team.getId() + "/delete").with(as(admin)).with(csrf()))
        .andExpect(redirectedUrl("/token/")).andExpect(flash().attribute("success", "Team deleted."));
    assertThat(groups.findById(team.getId())).isNull();
    // Deleting the team frees the seats its users held.
    assertThat(seats.countActiveUsers(SeatPoolType.JRebel)).isZero();
    assertThat(events(EventType.ACCESS_TOKEN_REMOVAL, team)).isEqualTo(1);
  }

  @Test
  public void csvListsTheTeams() throws Exception {
    AccessGroup team = create("Zeta", "zeta.lead@example.com");
    // The row starts with the name and team URL and ends with the lead's address. The fields
    // between follow from teamForm.
    mvc.perform(get("/token/teams.csv").with(as(admin)))
        .andExpect(content().contentTypeCompatibleWith("text/csv"))
        .andExpect(content().string(containsString("Zeta,http://localhost/" + team.getAuthToken() + ",true,0,2,false,,,zeta.lead@example.com,")));
    // Each download raises the stored counter for the teams CSV, and this is the first.
    assertThat(internalStorage.getCsvDownloadCount(CsvDownloadCounter.TEAMS)).isEqualTo(1);
  }

  @Test
  public void invitedDevelopersGetTheTeamUrlUnlessOutsideTheWhitelist() throws Exception {
    AccessGroup team = create("Theta", null);
    // The mail is recorded as an event and the invitation as a team_invitation row.
    invite(team, "dev@example.com").andExpect(status().isOk());
    assertThat(GreenMailUtil.getBody(mail("dev@example.com"))).contains("http://localhost/" + team.getAuthToken());
    assertThat(db.find(Event.class).where().eq("type", EventType.ACCESS_TOKEN_EMAIL_SENT).findCount()).isEqualTo(1);
    assertThat(db.createSqlQuery("SELECT count(*) AS c FROM team_invitation WHERE invitee = 'dev@example.com'").findUnique().getInteger("c")).isEqualTo(1);

    // With example.com on the whitelist, an address of another domain is refused with 400 and gets
    // no mail. Only the first invite and dev2's arrive.
    whitelist(post("/api/whitelisted-domains"));
    try {
      invite(team, "dev2@example.com").andExpect(status().isOk());
      invite(team, "dev@elsewhere.org").andExpect(status().isBadRequest());
      assertThat(smtp.getReceivedMessages()).hasSize(2);
    } finally {
      // Removed in finally, so a failed assertion leaves no whitelist behind for later tests.
      whitelist(delete("/api/whitelisted-domains"));
    }
  }

  private void whitelist(MockHttpServletRequestBuilder request) throws Exception {
    mvc.perform(request.with(as(admin)).with(csrf()).contentType(MediaType.APPLICATION_JSON).content("{\"domain\":\"example.com\"}"))
        .andExpect(status().isOk());
  }

  private ResultActions invite(AccessGroup team, String email) throws Exception {
    // The path takes the team's auth token, not its id. The address is put into the JSON
    // unescaped, so it must not hold a quote.
    return mvc.perform(post("/api/teams/" + team.getAuthToken() + "/seat-users/invited").with(as(admin)).with(csrf())
        .contentType(MediaType.APPLICATION_JSON).accept(MediaType.APPLICATION_JSON).content("{\"emails\":[\"" + email + "\"]}"));
  }

  /** The form as the team page posts it: JRebel limited to 2 users, XRebel switched off. */
  private static MockHttpServletRequestBuilder teamForm(String url, Long id, String name, String teamLeadEmail) {
    // Each _tokens[n].active marker makes Spring bind an absent checkbox as false, so XRebel,
    // which sends only the marker, is stored as off.
    MockHttpServletRequestBuilder request = post(url).with(csrf()).accept(MediaType.APPLICATION_JSON)
        .param("name", name).param("subnetMask", "")
        .param("tokens[0].product", "JRebel").param("tokens[0].active", "true").param("_tokens[0].active", "on")
        .param("tokens[0].maxUsers", "2")
        .param("tokens[1].product", "XRebel").param("_tokens[1].active", "on").param("tokens[1].maxUsers", "");
    // Without an id the save creates a team; with one it updates that team.
    if (id != null) {
      request.param("id", id.toString());
    }
    return teamLeadEmail == null ? request : request.param("teamLeadEmail", teamLeadEmail);
  }

  private AccessGroup create(String name, String teamLeadEmail) throws Exception {
    mvc.perform(teamForm("/rest/token/save", null, name, teamLeadEmail).with(as(admin))).andExpect(status().isOk());
    return team(name);
  }

  /**
   * Looks up an active team by exact name. Returns null when none matches, so a deleted team is
   * not found.
   */
  private AccessGroup team(String name) {
    for (AccessGroup group : groups.findActiveGroups()) {
      if (group.getName().equals(name)) {
        return group;
      }
    }
    return null;
  }

  private int events(EventType type, AccessGroup team) {
    return db.find(Event.class).where().eq("type", type).eq("referenceId", team.getId()).findCount();
  }

  /**
   * A lease request that carries the team's current token, a guid and the user's address.
   */
  private MockHttpServletRequestBuilder agent(AccessGroup team, String email, String guid) {
    return agent("/jrebel/leases", "token", team.getAuthToken(), "guid", guid, "definedUserId", email);
  }

  private MimeMessage mail(String to) throws Exception {
    // Waits up to 10 seconds for at least one message. The match is on the first recipient only.
    assertThat(smtp.waitForIncomingEmail(10000, 1)).isTrue();
    for (MimeMessage message : smtp.getReceivedMessages()) {
      if (message.getAllRecipients()[0].toString().equals(to)) {
        return message;
      }
    }
    throw new AssertionError("no mail to " + to);
  }
}
