/*
 * Records, per client, the outcome of its latest migration attempt in one table through plain SQL,
 * inside Spring-managed transactions.
 */
package licenseserver.repository;

import javax.sql.DataSource;

import ls.repository.model.RebelClient;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class MigrationStatusRepository {

      private final NamedParameterJdbcTemplate jdbcTemplate;

     public MigrationStatusRepository(DataSource source) {

          this.jdbcTemplate = new NamedParameterJdbcTemplate(source);
     }

      public void recordMigrationStatus(RebelClient client, boolean success, String message) {

          // MERGE with KEY (rebel_id) updates the row for this client or inserts one, so each
          // report overwrites the previous time, flag and error; the time comes from the database
          // clock.
          String sql = "MERGE INTO lm_migration_status " +
                       "(rebel_id, report_time, success, error) " +
                       "KEY (rebel_id) " +
                       "VALUES (:rebel, NOW(), :success, :error) ";

          jdbcTemplate.update(sql, new MapSqlParameterSource()
                                                    .addValue("rebel", client.getId())
                                                    .addValue("success", success)
                                                    .addValue("error", message));
      }
}
