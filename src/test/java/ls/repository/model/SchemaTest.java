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
import licenseserver.repository.BulkStatisticsRepository;
import licenseserver.repository.EventRepository;
import licenseserver.repository.LicenseRepository;
import licenseserver.repository.SeatReservationRepository;
import licenseserver.repository.StatisticsEntry;
import ls.ApplicationTest;
import ls.service.license2.License2;
import ls.service.license2.LicenseFiles;
import ls.util.DateFormats;

import org.apache.commons.lang3.time.DateUtils;
import org.assertj.core.groups.Tuple;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.authority.AuthorityUtils;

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
  private LicenseRepository licenses;

  @Autowired
  private EventRepository events;

  @Autowired
  private SeatReservationRepository seats;

  @Autowired
  private BulkStatisticsRepository bulkStatistics;

  @Test
  public void emptyDataDirGetsSchemaSeedsAndEveryEntity()
  {
    for (Class<?> entity : Arrays.asList(AccessGroup.class, AccessGroupManager.class, RebelClient.class, RebelUser.class,
      AccessToken.class, BulkStatistics.class, Event.class, InternalStorage.class, LdapDomain.class, LdapGroupRole.class,
      Lease.class, License.class, LicenseServerUser.class, RedeploysSample.class, RoiCalculator.class, Role.class,
      SeatReservation.class, SeatsSample.class, Setting.class, Statistics.class))
    {
      assertThat(db.getPluginApi().getBeanType(entity)).as(entity.getSimpleName()).isNotNull();
      // selects every mapped column
      assertThat(db.find(entity).setMaxRows(1).findList()).as(entity.getSimpleName()).isNotNull();
    }

    assertThat(roles.findAdministrator().getPermissions()).containsExactly(Permission.values());
    assertThat(roles.findTeamLead().getPermissions()).isEmpty();
    for (Product product : Arrays.asList(Product.JRebel, Product.XRebel, Product.JRebelForAndroid))
    {
      assertThat(tokens.findTotalToken(product).getGroup().getAuthToken()).isNull();
    }
  }

  @Test
  public void usersAndLicensesRoundTrip() throws Exception
  {
    createUser("admin@example.com", "password123", roles.findAdministrator());
    LicenseServerUser admin = users.findByEmail("admin@example.com");
    assertThat(admin.isValidPassword("password123")).isTrue();
    assertThat(AuthorityUtils.authorityListToSet(users.loadUserByUsername("admin@example.com").getAuthorities()))
      .contains("ROLE_MANAGE_USERS_V2", "ROLE_VIEW_LICENSE_USERS").hasSize(Permission.values().length);

    Date validUntil = DateUtils.addDays(DateFormats.today(), 90);
    License license = new License(License2.fromFile(LicenseFiles.write(ImmutableMap.<String, Object>builder()
      .put("Product", "JRebel").put("Type", "managed").put("Seats", 25).put("uid", "lic-1")
      .put("validFrom", DateFormats.today()).put("validUntil", validUntil).put("Organization", "Example Ltd").build())));
    licenses.saveLicense(license);

    License stored = db.find(License.class, license.getId());
    assertThat(stored.getSeatPoolType()).isEqualTo(SeatPoolType.JRebel);
    assertThat(stored.getSeats()).isEqualTo(25);
    assertThat(stored.getOrganization()).isEqualTo("Example Ltd");
    assertThat(stored.checkIntegrityAgainst(new License(License2.fromBytes(stored.getRawLicense())))).isTrue();
    assertThat(licenses.findLatestValidUntil(SeatPoolType.JRebel)).hasSameTimeAs(validUntil);
  }

  @Test
  public void teamLeadSeesOnlyEventsOfOwnTeams()
  {
    createUser("lead@example.com", "password123", roles.findTeamLead());
    LicenseServerUser lead = users.findByEmail("lead@example.com");
    AccessGroup mine = team("Mine", lead, Product.JRebel);
    AccessGroup other = team("Other", null, Product.JRebel);

    events.recordEvent(EventType.ACCESS_TOKEN_EMAIL_SENT, null, ImmutableMap.of("groupId", mine.getId()));
    events.recordEvent(EventType.ACCESS_TOKEN_EMAIL_SENT, null, ImmutableMap.of("groupId", other.getId()));
    events.recordEvent(EventType.REBEL_USER_REMOVAL, null, ImmutableMap.of("groupIds", Arrays.asList(other.getId(), mine.getId())));
    events.recordEvent(EventType.REBEL_USER_REMOVAL, null, ImmutableMap.of("groupIds", Collections.singletonList(other.getId())));

    List<Event> seen = events.findRecentEvents(10, users.findByEmail("lead@example.com"));
    assertThat(seen).extracting(event -> event.getType() + " " + event.getDescription()).containsExactlyInAnyOrder(
      "ACCESS_TOKEN_EMAIL_SENT {\"groupId\":" + mine.getId() + "}",
      "REBEL_USER_REMOVAL {\"groupIds\":[" + other.getId() + "," + mine.getId() + "]}");
  }

  @Test
  public void seatsAndUsageRoundTripThroughRepositorySql()
  {
    RebelUser user = new RebelUser();
    user.setEmail("dev@example.com");
    user.setActive(true);
    user.setCreatedAt(new Date());
    db.save(user);
    AccessGroup team = team("Developers", null, Product.JRebel, Product.XRebel);
    RebelClient jrebel = reserve(user, team.getToken(Product.JRebel));
    reserve(user, team.getToken(Product.XRebel));

    assertThat(seats.findActive(user, Product.JRebel).getRebelClient()).isEqualTo(jrebel);
    assertThat(seats.countActiveUsers(SeatPoolType.JRebel)).isEqualTo(1);
    JdbcTemplate jdbc = new JdbcTemplate(dataSource);
    assertThat(jdbc.queryForList("SELECT rebel_user_id FROM v_rebel_user_potential_rebelsuite WHERE prod_count > 1", Long.class))
      .containsExactly(user.getId());

    bulkStatistics.recordStatistics(jrebel, team.getToken(Product.JRebel),
      Collections.singletonList(new StatisticsEntry(DateFormats.today(), 4, 3)));
    assertThat(jdbc.queryForMap("SELECT redeploys, duration, aggregated FROM bulk_statistics WHERE rebel_id = ?", jrebel.getId()))
      .containsEntry("REDEPLOYS", 3).containsEntry("DURATION", 4).containsEntry("AGGREGATED", false);
    // the trigger records the changed day for RedeploysSamplerJob
    assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM bulk_statistics_changes WHERE token_id = ? AND for_date = ?",
      Integer.class, team.getToken(Product.JRebel).getId(), DateFormats.today())).isEqualTo(1);
    assertThat(bulkStatistics.countActiveUsers30Days(Product.JRebel)).isEqualTo(1);
    assertThat(bulkStatistics.countUsersWithUnaggregated(Product.JRebel)).isEqualTo(1);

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
      sql.execute("CALL MIGRATE_ROLE_PERMISSIONS_V1()");
      assertThat(permissions(sql)).containsExactly(
        tuple("Users", "MANAGE_USERS_V2,VIEW_GROUPS_V2"),
        tuple("Ops", "MANAGE_GROUPS_V2,MANAGE_CONFIGURATION_V2,ACCESS_REST_V2"));
      sql.execute("CALL MIGRATE_ROLE_PERMISSIONS_V2()");
      assertThat(permissions(sql)).containsExactly(
        tuple("Users", "MANAGE_USERS_V2,VIEW_GROUPS_V2,VIEW_LICENSE_USERS"),
        tuple("Ops", "MANAGE_GROUPS_V2,MANAGE_CONFIGURATION_V2,ACCESS_REST_V2"));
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
