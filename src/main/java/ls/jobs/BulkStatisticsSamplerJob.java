package ls.jobs;

import javax.sql.DataSource;

import ls.util.StopWatches;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.EmptySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Rolls the single redeploy reports of the statistics table up into daily bulk_statistics rows
 * (marked as aggregated), then deletes the processed reports.
 */
@Component
@Transactional
public class BulkStatisticsSamplerJob implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(BulkStatisticsSamplerJob.class);

    private final NamedParameterJdbcTemplate jdbc;

    public BulkStatisticsSamplerJob(DataSource dataSource) {
        this.jdbc = new NamedParameterJdbcTemplate(dataSource);
    }

    @Override
    public void run() {
        execute();
    }

    /**
     * @return number of bulk_statistics rows inserted or updated
     */
    public int execute() {
        StopWatch w = StopWatches.start();

        Long maxId = jdbc.queryForObject("SELECT MAX(id) FROM statistics", EmptySqlParameterSource.INSTANCE, Long.class);
        int rows = 0;
        int processed = 0;
        if (maxId != null) {
            rows = mergeIntoBulkStatistics(maxId);
            processed = jdbc.update("DELETE FROM statistics WHERE id <= :maxId", new MapSqlParameterSource("maxId", maxId));
        }

        log.info("BulkStatisticsSamplerJob completed in {} ms; processed {} statistics rows into {} bulk_statistics rows.",
                StopWatches.stop(w), processed, rows);
        return rows;
    }

    // duration stays the average redeploy duration of the day, weighted by the redeploy counts
    private int mergeIntoBulkStatistics(long maxId) {
        return jdbc.update(
                "MERGE INTO bulk_statistics (rebel_id, token_id, for_date, last_modified, redeploys, duration, aggregated) " +
                        "KEY (rebel_id, token_id, for_date) " +
                        "SELECT s.rebel_id, s.token_id, CAST(s.created_at AS DATE), NOW(), " +
                        "       COALESCE(MAX(b.redeploys), 0) + SUM(s.redeploys), " +
                        "       (COALESCE(MAX(b.redeploys * b.duration), 0) + SUM(s.redeploys * s.duration)) " +
                        "         / (COALESCE(MAX(b.redeploys), 0) + SUM(s.redeploys)), " +
                        "       TRUE " +
                        "  FROM statistics s " +
                        "  LEFT JOIN bulk_statistics b ON b.rebel_id = s.rebel_id AND b.token_id = s.token_id " +
                        "                             AND b.for_date = CAST(s.created_at AS DATE) " +
                        " WHERE s.id <= :maxId " +
                        " GROUP BY s.rebel_id, s.token_id, CAST(s.created_at AS DATE)",
                new MapSqlParameterSource("maxId", maxId));
    }
}
