/*
 * Looks up, saves and deletes Role entities through Ebean, and answers one question with plain SQL
 * through a JdbcTemplate built from the same DataSource. The name lookup feeds the two fixed-name
 * helpers, and findIdsInUse reports which roles are referenced by users.
 */
package licenseserver.repository;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.Query;

import java.util.List;

import javax.sql.DataSource;

import ls.repository.model.Role;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class RoleRepository {

  private final EbeanServer server;
  private final JdbcTemplate jdbcTemplate;

  public RoleRepository(EbeanServer server, DataSource ds) {
    this.server = server;
    this.jdbcTemplate = new JdbcTemplate(ds);
  }

  /**
   * Returns null when no role has this name; findUnique throws a PersistenceException if several
   * rows match.
   */
  public Role findByName(String name) {
    return createQuery().where().eq("name", name).findUnique();
  }

  public Role findById(long roleId) {
    return createQuery().where().idEq(roleId).findUnique();
  }

  public List<Role> findAll() {
    return createQuery().findList();
  }

  public Role findAdministrator() {
    return findByName("Administrator");
  }

  public Role findTeamLead() {
    return findByName("Team lead");
  }

  private Query<Role> createQuery() {
    return server.find(Role.class);
  }

  public void save(Role role) {
    server.save(role);
  }

  public boolean delete(Role role) {
    return server.delete(role);
  }

  /**
   * EXISTS yields each role id once, however many users hold that role, and leaves out roles no
   * user references.
   */
  public List<Long> findIdsInUse() {
    return jdbcTemplate.queryForList(
        "SELECT r.id"
            + " FROM role r "
            + " WHERE EXISTS"
            + " (SELECT 1"
            + " FROM license_server_user u"
            + " WHERE u.role_id = r.id)",
        Long.class);
  }
}
