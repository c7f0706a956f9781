/*
 * Recomputes each rebel user's last_stats as the sum of redeploys times duration from JRebel
 * clients' bulk statistics over the last 30 days. run and call both go through aggregate, which
 * zeroes every nonzero value and then merges the fresh sums in. Because the class is
 * @Transactional, the reset and the merge share one transaction when invoked through the Spring
 * proxy.
 */
package ls.jobs;

import java.util.concurrent.Callable;

import javax.sql.DataSource;

import ls.repository.model.Product;
import ls.util.CalendarUtils;
import ls.util.StopWatches;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.EmptySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class RebelUserStatisticsAggregatorJob implements Runnable, Callable {

    private static final Logger log = LoggerFactory.getLogger(RebelUserStatisticsAggregatorJob.class);

    private final NamedParameterJdbcTemplate jdbc;

    public RebelUserStatisticsAggregatorJob(DataSource dataSource) {
        this.jdbc = new NamedParameterJdbcTemplate(dataSource);
    }

    @Override
    public void run() {
        aggregate();
    }

    public Integer aggregate() {
        log.info("Running RebelUserStatisticsAggregatorJob");
        StopWatch w = StopWatches.start();

        // The reset must come first: the merge touches only users with recent rows, so anyone else
        // ends at 0 rather than keeping an old total.
        resetLastStats();
        int clients = mergeStatistics();

        log.info("RebelUserStatisticsAggregatorJob completed in {} ms, updated clients: {}",
                StopWatches.stop(w), clients);

        // Returns the row count the merge update reported.
        return clients;
    }

    private void resetLastStats() {
        jdbc.update("UPDATE rebel_user SET last_stats = 0 WHERE last_stats <> 0",
                EmptySqlParameterSource.INSTANCE);
    }

    private int mergeStatistics() {
        // Upserts one row per rebel_user id. For example, a user whose two JRebel clients logged 3
        // redeploys of 10 and 2 of 5 gets 40. Only dates strictly after the point 30 days back are
        // summed.
        return jdbc.update(
                 "MERGE INTO rebel_user (id, last_stats) " +
                         "SELECT rc.rebel_user_id, SUM(s.redeploys * s.duration) " +
                         "  FROM bulk_statistics s " +
                         "  JOIN rebel_client rc ON rc.id = s.rebel_id " +
                         " WHERE s.for_date > :minDate " +
                         "  AND rc.product = :product " +
                         "GROUP BY rc.rebel_user_id ",
                new MapSqlParameterSource()
                        .addValue("minDate", CalendarUtils.addDays(-30).getTime())
                        .addValue("product", Product.JRebel.name())
        );
    }

    @Override
    public Object call() {
        // Lets the job be submitted as a Callable; it returns the same count as aggregate.
        return aggregate();
    }
}
