/*
 * Persists Statistics entities through the injected Ebean server; save is its only operation.
 */
package licenseserver.repository;

import com.avaje.ebean.EbeanServer;

import ls.repository.model.Statistics;

import org.springframework.stereotype.Repository;

@Repository
public class StatisticsRepository {

  private final EbeanServer server;

  public StatisticsRepository(EbeanServer server) {
    this.server = server;
  }

  public void save(Statistics statistics) {
    server.save(statistics);
  }
}
