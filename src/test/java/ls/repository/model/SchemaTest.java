package ls.repository.model;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.google.common.collect.ImmutableMap;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import licenseserver.repository.AccessTokenRepository;
import licenseserver.repository.EventRepository;
import licenseserver.repository.SeatReservationRepository;
import ls.ApplicationTest;

import org.assertj.core.groups.Tuple;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The schema the migrator builds on an empty data directory, the entities mapped on it, and the SQL that
 * the repositories and H2 aliases run on it.
 */
public class SchemaTest extends ApplicationTest
{
  @Autowired
  private DataSource dataSource;

  @Autowired
  private AccessTokenRepository tokens;

  @Autowired
  private EventRepository events;

  @Autowired
  private SeatReservationRepository seats;

  @Test
  public void emptyDataDirGetsSchemaSeedsAndEveryEntity()
  {
    for (Class<?> entity : Arrays.asList(AccessGroup.class, AccessGroupManager.class, RebelClient.class, RebelUser.class,
      AccessToken.class, BulkStatistics.class, Event.class, InternalStorage.class, LdapDomain.class, LdapGroupRole.class,
      Lease.class, License.class, LicenseServerUser.class, RedeploysSample.class, RoiCalculator.class, Role.class,
      SeatReservation.class, SeatsSample.class, Setting.class, Statistics.class))
    {
      // A class the server does not map has no bean type here.
      assertThat(db.getPluginApi().getBeanType(entity)).as(entity.getSimpleName()).isNotNull();
      // selects every mapped column
      assertThat(db.find(entity).setMaxRows(1).findList()).as(entity.getSimpleName()).isNotNull();
    }

    // containsExactly also checks the order of the administrator's permissions.
    assertThat(roles.findAdministrator().getPermissions()).containsExactly(Permission.values());
    assertThat(roles.findTeamLead().getPermissions()).isEmpty();
    for (Product product : Arrays.asList(Product.JRebel, Product.XRebel, Product.JRebelForAndroid))
    {
      // Each product's total token belongs to a group that has no auth token.
      assertThat(tokens.findTotalToken(product).getGroup().getAuthToken()).isNull();
    }
  }

  @Test
  public void teamLeadSeesOnlyEventsOfOwnTeams()
  {
    createUser("lead@example.com", "password123", roles.findTeamLead());
    LicenseServerUser lead = users.findByEmail("lead@example.com");
    AccessGroup mine = team("Mine", lead, Product.JRebel);
    AccessGroup other = team("Other", null, Product.JRebel);

    // Groups are named by a single groupId or by a groupIds list.
    events.recordEvent(EventType.ACCESS_TOKEN_EMAIL_SENT, null, ImmutableMap.of("groupId", mine.getId()));
    events.recordEvent(EventType.ACCESS_TOKEN_EMAIL_SENT, null, ImmutableMap.of("groupId", other.getId()));
    // Visible to the lead because the list names one of its teams, even though it also names
    // another.
    events.recordEvent(EventType.REBEL_USER_REMOVAL, null, ImmutableMap.of("groupIds", Arrays.asList(other.getId(), mine.getId())));
    events.recordEvent(EventType.REBEL_USER_REMOVAL, null, ImmutableMap.of("groupIds", Collections.singletonList(other.getId())));

    // The limit of 10 is above the four events, so it drops none.
    List<Event> seen = events.findRecentEvents(10, users.findByEmail("lead@example.com"));
    // The description is the event's JSON as stored: two of the four events are seen, one of each
    // kind.
    assertThat(seen).extracting(event -> event.getType() + " " + event.getDescription()).containsExactlyInAnyOrder(
      "ACCESS_TOKEN_EMAIL_SENT {\"groupId\":" + mine.getId() + "}",
      "REBEL_USER_REMOVAL {\"groupIds\":[" + other.getId() + "," + mine.getId() + "]}");
  }

  @Test
  public void seatReservationsRoundTripThroughRepositorySql()
  {
    RebelUser user = new RebelUser();
    user.setEmail("dev@example.com");
    user.setActive(true);
    user.setCreatedAt(new Date());
    db.save(user);
    AccessGroup team = team("Developers", null, Product.JRebel, Product.XRebel);
    RebelClient jrebel = reserve(user, team.getToken(Product.JRebel));
    // A second product for the same user, so the lookup must pick the reservation by product.
    reserve(user, team.getToken(Product.XRebel));

    assertThat(seats.findActive(user, Product.JRebel).getRebelClient()).isEqualTo(jrebel);

    // Deactivating the user makes both of its reservations inactive-user reservations.
    user.setActive(false);
    db.save(user);
    assertThat(seats.findInactiveUserReservations()).extracting(r -> r.getAccessToken().getProduct())
      .containsExactlyInAnyOrder(Product.JRebel, Product.XRebel);
  }

  @Test
  public void roleMigrationsRewriteLegacyPermissions() throws Exception
  {
    try (Connection connection = dataSource.getConnection(); Statement sql = connection.createStatement())
    {
      sql.execute("INSERT INTO role (name, permissions) VALUES"
        + " ('Users', 'MANAGE_USERS,MANAGE_REBEL_USERS,UPLOAD_LICENSES,VIEW_ACCESS_TOKENS'),"
        + " ('Ops', 'MANAGE_ACCESS_TOKENS,MANAGE_CONFIGURATION,MANAGE_IP_RESTRICTIONS,ACCESS_REST')");
      // With V1, the four legacy names of each role become the names in the next check: Users
      // keeps two and Ops keeps three.
      sql.execute("CALL MIGRATE_ROLE_PERMISSIONS_V1()");
      assertThat(permissions(sql)).containsExactly(
        tuple("Users", "MANAGE_USERS_V2,VIEW_GROUPS_V2"),
        tuple("Ops", "MANAGE_GROUPS_V2,MANAGE_CONFIGURATION_V2,ACCESS_REST_V2"));
      // V2 adds VIEW_LICENSE_USERS only to the role holding MANAGE_USERS_V2.
      sql.execute("CALL MIGRATE_ROLE_PERMISSIONS_V2()");
      assertThat(permissions(sql)).containsExactly(
        tuple("Users", "MANAGE_USERS_V2,VIEW_GROUPS_V2,VIEW_LICENSE_USERS"),
        tuple("Ops", "MANAGE_GROUPS_V2,MANAGE_CONFIGURATION_V2,ACCESS_REST_V2"));
      // V3 puts VIEW_GROUPS_V2 in front for the role holding MANAGE_GROUPS_V2 and leaves Users as
      // it was.
      sql.execute("CALL MIGRATE_ROLE_PERMISSIONS_V3()");
      assertThat(permissions(sql)).containsExactly(
        tuple("Users", "MANAGE_USERS_V2,VIEW_GROUPS_V2,VIEW_LICENSE_USERS"),
        tuple("Ops", "VIEW_GROUPS_V2,MANAGE_GROUPS_V2,MANAGE_CONFIGURATION_V2,ACCESS_REST_V2"));
      connection.rollback();
    }
  }

  private static List<Tuple> permissions(Statement sql) throws Exception
  {
    List<Tuple> rows = new ArrayList<>();
    // Limited to the two inserted roles so the seeded roles stay out. ORDER BY id gives insertion
    // order for containsExactly.
    try (ResultSet rs = sql.executeQuery("SELECT name, permissions FROM role WHERE name IN ('Users', 'Ops') ORDER BY id"))
    {
      while (rs.next())
      {
        rows.add(tuple(rs.getString(1), rs.getString(2)));
      }
    }
    return rows;
  }

  private AccessGroup team(String name, LicenseServerUser lead, Product... products)
  {
    AccessGroup group = new AccessGroup();
    group.setName(name);
    group.generateAuthToken();
    // Set before the loop, which adds to this list.
    group.setTokens(new ArrayList<>());
    for (Product product : products)
    {
      AccessToken token = new AccessToken();
      token.setProduct(product);
      token.setGroup(group);
      group.getTokens().add(token);
    }
    group.setManagers(new ArrayList<>());
    if (lead != null)
    {
      AccessGroupManager manager = new AccessGroupManager(lead);
      manager.setGroup(group);
      group.getManagers().add(manager);
    }
    db.save(group);
    return group;
  }

  private RebelClient reserve(RebelUser user, AccessToken token)
  {
    RebelClient client = new RebelClient();
    // One client per product, so a user's two clients have different guids.
    client.setGuid("guid-" + token.getProduct());
    client.setRebelUser(user);
    client.setProduct(token.getProduct());
    client.setLastActiveAt(new Date());
    db.save(client);
    SeatReservation reservation = new SeatReservation();
    reservation.setRebelClient(client);
    reservation.setAccessToken(token);
    reservation.setActive(true);
    reservation.setReservedAt(new Date());
    db.save(reservation);
    return client;
  }
}
