package licenseserver.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.avaje.ebean.PagedList;

import java.util.List;
import java.util.stream.Collectors;

import licenseserver.repository.EventRepository;
import ls.entity.RebelUserDto;
import ls.repository.model.Event;
import ls.repository.model.EventType;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.RebelUser;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MvcResult;

/**
 * Licence users and their blocking, the event history, and the state JSON of the page layout.
 */
public class RebelUsersTest extends LicenseUsageFixture
{
  @Autowired
  private EventRepository events;

  @SuppressWarnings("unchecked")
  private List<String> listed(String url, LicenseServerUser user) throws Exception
  {
    MvcResult result = mvc.perform(get(url).with(as(user))).andExpect(status().isOk()).andReturn();
    // The page model keeps the users under "rebelUsers". Only their emails are compared.
    List<RebelUserDto> list = (List<RebelUserDto>) result.getModelAndView().getModel().get("rebelUsers");
    return list.stream().map(u -> u.email).collect(Collectors.toList());
  }

  private MockHttpServletResponse manage(String action, RebelUser user, LicenseServerUser by) throws Exception
  {
    // With the JSON Accept and XHR headers the action answers with a status and a body rather than
    // a redirect.
    return mvc.perform(post("/users/" + action + "/" + user.getId()).with(as(by))
        .header("Accept", "application/json").header("X-Requested-With", "XMLHttpRequest")).andReturn().getResponse();
  }

  private int seatsReserved() throws Exception
  {
    String json = mvc.perform(get("/api/state/seat-usage").with(as(admin))).andReturn().getResponse().getContentAsString();
    // The first pool in the list is taken to be JRebel, the only pool the fixture licenses.
    return com.jayway.jsonpath.JsonPath.read(json, "$.list[0].reserved");
  }

  @Test
  public void licenceUsers() throws Exception
  {
    assertThat(listed("/users/seats-all", admin)).containsOnly("dev1@example.com", "dev2@example.com");
    assertThat(listed("/users/seats-online?seatPool=JRebel", admin)).hasSize(2);
    assertThat(listed("/users/seats-offline", admin)).isEmpty();
    assertThat(listed("/users/all?groupId=" + tokenA.getGroup().getId(), admin)).containsExactly("dev1@example.com");
    assertThat(listed("/users/all?product=XRebel", admin)).isEmpty();
    // A lead sees only the users of the teams they manage, here team A.
    assertThat(listed("/users/", lead)).containsExactly("dev1@example.com");
    // A CSV row holds the email, an empty column, the product and the team. The team filter leaves
    // out dev1.
    mvc.perform(get("/users/seats-all/users.csv").param("groupId", tokenB.getGroup().getId().toString()).with(as(admin)))
        .andExpect(content().contentType("text/csv;charset=UTF-8"))
        .andExpect(content().string(containsString("\ndev2@example.com,,JRebel,Team B,")))
        .andExpect(content().string(not(containsString("dev1@example.com"))));

    // a team lead manages only the users of their teams; the removal limit counts this test's removals only
    db.createSqlUpdate("DELETE FROM event").execute();
    // The refused block frees nothing, so both seats stay reserved.
    assertThat(manage("block", dev2, lead).getContentAsString()).contains("missing permission");
    assertThat(seatsReserved()).isEqualTo(2);

    // blocking frees the seat, which another developer takes; then the licence has no seat for the unblocked user
    assertThat(manage("block", dev1, admin).getStatus()).isEqualTo(200);
    assertThat(seatsReserved()).isEqualTo(1);
    // dev3 joins team B and takes the seat dev1 freed, filling both seats again.
    developer("dev3@example.com", tokenB);
    assertThat(seatsReserved()).isEqualTo(2);
    MockHttpServletResponse refused = manage("unblock", dev1, admin);
    assertThat(refused.getStatus()).isEqualTo(400);
    assertThat(refused.getContentAsString()).contains("Can not unblock user: no free seats left in the license.");

    // more seats, but team A is at its limit
    license(2);
    // dev4 fills team A's only place, so the licence's four seats are not what blocks dev1: 2 +
    // dev4 = 3 reserved.
    tokenA.setMaxUsers(1);
    db.save(tokenA);
    RebelUser dev4 = developer("dev4@example.com", tokenA);
    assertThat(manage("unblock", dev1, admin).getContentAsString()).contains("no free seats left in the team.");
    // With no team limit, dev1 takes the last seat: 4 reserved.
    tokenA.setMaxUsers(null);
    db.save(tokenA);
    assertThat(manage("unblock", dev1, admin).getStatus()).isEqualTo(200);
    assertThat(seatsReserved()).isEqualTo(4);

    // removals within 30 days are capped at the largest seat pool (4 seats): one done, three more pass
    int removals = 1;
    MockHttpServletResponse block;
    // Every block of dev4 counts as a removal, even when dev4 is already blocked. Calls 2 to 4
    // pass and the fifth is refused, so removals ends at 4. The bound of 10 stops the loop if the
    // cap never applies.
    while ((block = manage("block", dev4, admin)).getStatus() == 200 && removals < 10)
    {
      removals++;
    }
    assertThat(removals).isEqualTo(4);
    assertThat(block.getContentAsString()).contains("monthly revocation limit is exceeded");
  }

  @Test
  public void history() throws Exception
  {
    // Events are cleared so the paging and the grouping count only these rows.
    db.createSqlUpdate("DELETE FROM event").execute();
    events.recordEvent(EventType.REBEL_USER_REMOVAL, admin, dev1);
    events.recordEvent(EventType.REBEL_USER_REMOVAL, admin, dev2);
    String[][] aged = { { "REBEL_USER_REMOVAL", "-2" }, { "ROLE_CREATION", "-10" }, { "ROLE_REMOVAL", "-40" },
        { "USER_CREATION", "-400" } };
    for (String[] event : aged)
    {
      // The removal was recorded twice above, and only its newest copy is moved back 2 days.
      if (!event[0].equals("REBEL_USER_REMOVAL"))
      {
        events.recordEvent(EventType.valueOf(event[0]), admin);
      }
      // The update moves only the newest event of that type (MAX(id)). DATEADD is H2 syntax.
      db.createSqlUpdate("UPDATE event SET created_at = DATEADD('DAY', " + event[1] + ", NOW()) WHERE type = '"
          + event[0] + "' AND id = (SELECT MAX(id) FROM event WHERE type = '" + event[0] + "')").execute();
    }
    // 96 uploads from 500 days ago make 2 + 3 + 96 = 101 events. That gives page 1 of 2, and the
    // second page (p=1) holds 1 event.
    db.createSqlUpdate("INSERT INTO event (type, description, created_at) "
        + "SELECT 'LICENSE_UPLOAD', '', DATEADD('DAY', -500, NOW()) FROM SYSTEM_RANGE(1, 96)").execute();

    String page = mvc.perform(get("/history").with(as(admin))).andReturn().getResponse().getContentAsString();
    // Age headings appear under the default newest-first order, one before each band.
    assertThat(page).containsSequence("<td>REBEL_USER_REMOVAL</td>", "Older than a day", "<td>REBEL_USER_REMOVAL</td>",
        "Older than a week", "<td>ROLE_CREATION</td>", "Older than a month", "<td>ROLE_REMOVAL</td>",
        "Older than a year", "<td>USER_CREATION</td>");
    assertThat(page).contains("Page <span>1</span> of <span>2</span>", "href=\"/history?p=1&amp;s=created_at&amp;o=desc\"");
    assertThat(events(mvc.perform(get("/history?p=1").with(as(admin))).andReturn())).hasSize(1);

    MvcResult byType = mvc.perform(get("/history?s=type&o=asc").with(as(admin))).andReturn();
    // Sorted by type, LICENSE_UPLOAD comes first, and the age headings disappear.
    assertThat(events(byType).get(0).getType()).isEqualTo(EventType.LICENSE_UPLOAD);
    assertThat(byType.getResponse().getContentAsString()).doesNotContain("Older than");

    List<Event> teamEvents = events(mvc.perform(get("/history").with(as(lead))).andReturn());
    // A lead sees only events about users of their teams, which here means dev1's removal.
    assertThat(teamEvents).extracting(e -> e.getDescription().path("email").asText()).containsExactly("dev1@example.com");
  }

  @SuppressWarnings("unchecked")
  private static List<Event> events(MvcResult result)
  {
    return ((PagedList<Event>) result.getModelAndView().getModel().get("currentPage")).getList();
  }

  @Test
  public void uiState() throws Exception
  {
    // Menus follow the role, and a lead gets only the account menu.
    mvc.perform(get("/state/settings-menu").with(as(admin)))
        .andExpect(jsonPath("$[*].title").value(contains("Configure", "Administrative Tasks", "My Account")));
    mvc.perform(get("/state/settings-menu").with(as(lead))).andExpect(jsonPath("$[*].title").value(contains("My Account")));
    mvc.perform(get("/state/analytics-menu").with(as(lead)))
        .andExpect(jsonPath("$[*].url").value(contains("/reporting/roi", "/reporting/time-saved/jrebel",
            "/reporting/usage-history/jrebel", "/history")));
    // expired licences give no seats to weigh the ROI against
    db.createSqlUpdate("UPDATE license SET valid_until = DATEADD('DAY', -1, NOW())").execute();
    try
    {
      mvc.perform(get("/state/analytics-menu").with(as(lead))).andExpect(jsonPath("$[*].url").value(not(hasItem("/reporting/roi"))));
    }
    finally
    {
      // The licences are made valid again in finally because the fixture's rows are shared with
      // the other tests of this context.
      db.createSqlUpdate("UPDATE license SET valid_until = DATEADD('DAY', 300, NOW())").execute();
    }
    mvc.perform(get("/state/lm-migration").with(as(admin)))
        .andExpect(jsonPath("$.isMigration").value(false)).andExpect(jsonPath("$.hasPermissions").value(true));
    mvc.perform(get("/state/lm-migration").with(as(lead))).andExpect(jsonPath("$.hasPermissions").value(false));
    mvc.perform(get("/api/state/guid").with(as(lead))).andExpect(jsonPath("$.guid").value(internalStorage.getOrCreateGuid()));
    mvc.perform(get("/api/state/seat-usage").with(as(lead)))
        .andExpect(jsonPath("$.list[*].seatPoolType").value(hasItems("JRebel")))
        .andExpect(jsonPath("$.list[0].total").isNumber());
    mvc.perform(get("/state/show-initial-consent").with(as(lead))).andExpect(jsonPath("$.showConsent").value(true));
    // The consent prompt is shown only to a signed-in user.
    mvc.perform(get("/state/show-initial-consent")).andExpect(jsonPath("$.showConsent").value(false));
  }
}
