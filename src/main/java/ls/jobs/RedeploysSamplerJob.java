/*
 * Builds redeploy samples in redeploys_sample from raw bulk_statistics. runSampler drains the
 * bulk_statistics_changes queue of token and date pairs and rebuilds each pair's day sample. It
 * then rolls days into months, months into years, and sums each product's tokens into the total
 * group's token for that product. Every MERGE is keyed on created_at, token_id and interval, so
 * repeated runs overwrite rows rather than duplicate them. With @Transactional, queue deletes and
 * merges commit together when called through the proxy.
 */
package ls.jobs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import licenseserver.repository.AccessGroupRepository;
import ls.repository.model.AccessToken;
import ls.util.CalendarUtils;
import ls.util.StopWatches;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class RedeploysSamplerJob implements Runnable, Callable {

    private static final Logger log = LoggerFactory.getLogger(RedeploysSamplerJob.class);

    private final NamedParameterJdbcTemplate jdbc;
    private final AccessGroupRepository accessGroupRepository;

    public RedeploysSamplerJob(DataSource dataSource, AccessGroupRepository accessGroupRepository) {
        this.jdbc = new NamedParameterJdbcTemplate(dataSource);
        this.accessGroupRepository = accessGroupRepository;
    }

    public void run() {
        runSampler();
    }

    public Integer runSampler() {
        StopWatch w = StopWatches.start();

        // The returned and logged count covers day samples only; the aggregate counts appear only
        // in the debug log.
        int samples = writeRedeploysSamples();

        log.info("RedeploysSamplerJob completed in {} ms; inserted {} rows.", StopWatches.stop(w), samples);
        return samples;
    }

    private int writeRedeploysSamples() {
        // Day samples are written before aggregation, because month and total rows are built from
        // the day rows this step leaves.
        int dateSamples = upsertDailySamples(loadChangedStatistics());
        int monthSamples = aggregateSamples(Calendar.MONTH);
        int yearSamples = aggregateSamples(Calendar.YEAR);
        // Totals run last so the month and year rows just written for individual tokens are
        // included in the product totals.
        int totalSamples = aggregateTotals();

        log.debug("redeploys_sample table updated, date: {}, month: {}, year: {}, total: {}",
                dateSamples, monthSamples, yearSamples, totalSamples);

        return dateSamples;
    }

    private List<TokenDate> loadChangedStatistics() {
        List<TokenDate> changes = queryChanges();
        // Each pair read is deleted by exact token and date. When the method is called through the
        // transactional proxy, a failure later in the run rolls the deletes back too, leaving the
        // pairs queued.
        deleteProcessedChanges(changes);
        return changes;
    }

    private List<TokenDate> queryChanges() {
        // Reads the whole change table in one query; each row is mapped to a TokenDate.
        return jdbc.query("SELECT * FROM bulk_statistics_changes",
                new TokenDateRowMapper(this));
    }

    private void deleteProcessedChanges(List<TokenDate> changes) {
        String sql = "DELETE FROM bulk_statistics_changes WHERE token_id = :token AND for_date = :date";
        for (TokenDate change : changes) {
            jdbc.update(sql, new MapSqlParameterSource()
                            .addValue("token", change.tokenId)
                            .addValue("date", change.forDate));
        }
    }

    private int upsertDailySamples(List<TokenDate> changes) {
        // With no queued changes, no day sample needs rebuilding, though month, year and total
        // aggregation still run.
        if (changes.isEmpty()) {
            return 0;
        }

        int samples = 0;
        StopWatch w = StopWatches.start();
        // Runs one MERGE per queued pair and recomputes that token's full day from
        // bulk_statistics. For example, rows of 2 redeploys by 3 and 1 by 4 give a value of 10000,
        // a redeploys total of 3, and the latest last_modified.
        for (TokenDate change : changes) {
            // create day sample
            samples += jdbc.update(
                    "MERGE INTO redeploys_sample (created_at, token_id, interval, value, redeploys, last_modified) " +
                            "KEY (created_at, token_id, interval) " +
                            "SELECT s.for_date, s.token_id, :interval, " +
                            "       sum(s.redeploys * s.duration) * 1000, sum(s.redeploys), max(s.last_modified) " +
                            "  FROM bulk_statistics s " +
                            " WHERE s.token_id = :token AND s.for_date = :date " +
                            "GROUP BY s.for_date, s.token_id ",
                    new MapSqlParameterSource()
                            .addValue("interval", Calendar.DATE)
                            .addValue("token", change.tokenId)
                            .addValue("date", change.forDate)
            );
        }
        log.debug("Updated date redeploys_sample rows in {}ms, count: {}", StopWatches.stop(w), samples);

        return samples;
    }

    private int aggregateSamples(int interval) {
        StopWatch w = StopWatches.start();
        // The inner query picks each token and period with a finer sample that has no coarser row
        // yet, or whose coarser row has an older last_modified. All finer rows of that period are
        // then re-summed. For example, day rows on the 3rd and 17th rewrite the month row with
        // both days once the 17th is newer. max of the truncated date just yields the shared
        // period start.
        int samples = jdbc.update(
                        "MERGE INTO redeploys_sample (created_at, token_id, interval, value, redeploys, last_modified) " +
                                "KEY (created_at, token_id, interval) " +
                                "SELECT max(ls_truncate(rs.created_at, :interval)), rs.token_id, :interval, " +
                                "       sum(rs.value), sum(rs.redeploys), max(rs.last_modified) " +
                                "  FROM redeploys_sample rs " +
                                "  JOIN ( " +
                                "    SELECT DISTINCT s.token_id, ls_truncate(s.created_at, :interval) created_at, s.interval " +
                                "     FROM redeploys_sample s " +
                                "    WHERE s.interval = :prevInterval AND " +
                                "         (NOT EXISTS (SELECT 1 FROM redeploys_sample rs " +
                                "                       WHERE rs.token_id = s.token_id AND rs.created_at = ls_truncate(s.created_at, :interval) " +
                                "                         AND rs.interval = :interval AND rs.last_modified >= s.last_modified) " +
                                "          ) " +
                                "  ) ch ON ch.token_id = rs.token_id AND ch.created_at = ls_truncate(rs.created_at, :interval) AND ch.interval = rs.interval " +
                                " GROUP BY ls_truncate(rs.created_at, :interval), rs.token_id ",
                new MapSqlParameterSource()
                        .addValue("interval", interval)
                        .addValue("prevInterval", previousInterval(interval))
        );
        log.debug("Updated aggregate {} redeploys_sample rows in {}ms, count: {}",
                CalendarUtils.fieldName(interval), StopWatches.stop(w), samples);

        return samples;
    }

    // years are aggregated from months, months from days
    private int previousInterval(int interval) {
        if (interval == Calendar.YEAR) {
            return Calendar.MONTH;
        }
        return Calendar.DATE;
    }

    /**
     * Sums up samples of all tokens belonging to a certain product into the product's token of the total group.
     * @return number of updated rows
     */
    private int aggregateTotals() {
        StopWatch w = StopWatches.start();

        // For each product, sums every non-total token's samples into the total group's token for
        // that product at the same created_at and interval. This covers day, month and year rows
        // in one statement. Only combinations where the total row is missing or older than some
        // contributing sample are rewritten. For example, day values 5 and 7 from two tokens give
        // 12.
        int samples = jdbc.update(
                "MERGE INTO redeploys_sample (created_at, token_id, interval, value, redeploys, last_modified) " +
                        "KEY (created_at, token_id, interval) " +
                        "SELECT rs.created_at, tat.id, rs.interval, " +
                        "       sum(rs.value), sum(rs.redeploys), max(rs.last_modified) " +
                        "  FROM redeploys_sample rs " +
                        "  JOIN access_token at ON at.id = rs.token_id AND at.id NOT IN (:total_tokens) " +
                        "  JOIN access_token tat ON tat.product = at.product AND tat.id IN (:total_tokens) " +
                        "  JOIN ( " +
                        "    SELECT DISTINCT s.created_at, tat.id token_id, s.interval " +
                        "     FROM redeploys_sample s " +
                        "     JOIN access_token at ON at.id = s.token_id AND at.id NOT IN (:total_tokens) " +
                        "     JOIN access_token tat ON tat.product = at.product AND tat.id IN (:total_tokens) " +
                        "    WHERE NOT EXISTS (SELECT 1 FROM redeploys_sample rs " +
                        "                       WHERE rs.token_id = tat.id AND rs.created_at = s.created_at " +
                        "                         AND rs.interval = s.interval AND rs.last_modified >= s.last_modified) " +
                        "  ) ch ON ch.created_at = rs.created_at AND ch.token_id = tat.id AND ch.interval = rs.interval " +
                        " GROUP BY rs.created_at, tat.id, rs.interval ",
                new MapSqlParameterSource()
                        .addValue("total_tokens", collectTotalTokenIds())
        );
        log.debug("Updated total redeploys_sample rows in {}ms, count: {}", StopWatches.stop(w), samples);

        return samples;
    }

    private List<Long> collectTotalTokenIds() {
        List<Long> out = new ArrayList<>();
        // The IDs of the total group's tokens fill the total_tokens list. Tokens in this list
        // receive the summed rows, and all other tokens supply them.
        for (AccessToken t : accessGroupRepository.findTotalGroup().getTokens()) {
            out.add(t.getId());
        }
        return out;
    }

    @Override
    public Object call() {
        // Lets the job be submitted as a Callable; it returns the same day-sample count as
        // runSampler.
        return runSampler();
    }
}
