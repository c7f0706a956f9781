/*
 * Reads every AccessGroupManager entity through the injected Ebean server, with no filter,
 * ordering or paging; createQuery is the shared starting point for the query.
 */
package licenseserver.repository;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.Query;

import java.util.List;

import ls.repository.model.AccessGroupManager;

import org.springframework.stereotype.Repository;

@Repository
public class AccessGroupManagerRepository {

  private final EbeanServer server;

  public AccessGroupManagerRepository(EbeanServer server) {
    this.server = server;
  }

  public List<AccessGroupManager> findAll() {
    return createQuery().findList();
  }

  private Query<AccessGroupManager> createQuery() {
    return server.find(AccessGroupManager.class);
  }
}
