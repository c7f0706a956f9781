/*
 * Stores per-day redeploy statistics for a client and token and counts users from them.
 * recordStatistics sends incoming entries through aggregateByDay, then filterNewStatistics, which
 * reads the stored counts for the same days, and merges what survives one row per day. The
 * class-level @Transactional lets Spring run each public call in a transaction, so the read and
 * the writes of one recording share it. The two count methods answer product-wide questions from
 * bulk_statistics joined to clients and seat reservations.
 */
package licenseserver.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import ls.repository.model.AccessToken;
import ls.repository.model.Product;
import ls.repository.model.RebelClient;

import ls.util.DateFormats;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class BulkStatisticsRepository {

    private final NamedParameterJdbcTemplate jdbcTemplate;

    public BulkStatisticsRepository(DataSource dataSource) {
        jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    }

    public void recordStatistics(RebelClient rc, AccessToken t, List<StatisticsEntry> data) {
        List<StatisticsEntry> aggregated = aggregateByDay(data);

        List<StatisticsEntry> newData = filterNewStatistics(aggregated, rc, t);

        for (StatisticsEntry stat : newData) {
            // MERGE with KEY, as in H2, inserts or overwrites the row for this client, token and
            // day, stamping last_modified with NOW() and setting aggregated back to FALSE, which
            // countUsersWithUnaggregated looks for.
            jdbcTemplate.update(
                    "MERGE INTO bulk_statistics " +
                    "(rebel_id, token_id, for_date, last_modified, redeploys, duration, aggregated) " +
                    "KEY (rebel_id, token_id, for_date) " +
                    "VALUES (:rebel, :token, :for_date, NOW(), :redeploys, :duration, FALSE)",
                    new MapSqlParameterSource()
                            .addValue("rebel", rc.getId())
                            .addValue("token", t.getId())
                            .addValue("for_date", stat.forDate)
                            .addValue("redeploys", stat.redeploys)
                            .addValue("duration", stat.duration)
            );
        }
    }

    private List<StatisticsEntry> aggregateByDay(List<StatisticsEntry> data) {
        Map<Date, StatisticsEntry> grouped = groupByDate(data);
        // Days keep the order in which they first appear in the input, since the map is a
        // LinkedHashMap.
        return new ArrayList<>(grouped.values());
    }

    private static Map<Date, StatisticsEntry> groupByDate(List<StatisticsEntry> data) {
        Map<Date, StatisticsEntry> grouped = new LinkedHashMap<>();
        for (StatisticsEntry stat : data) {
            // Entries with zero redeploys are dropped, so they neither create a day nor add to
            // one.
            if (stat.redeploys == 0) continue;

            // Entries whose dates truncate to the same value share one slot.
            Date date = DateFormats.truncateToDate(stat.forDate);
            if (!grouped.containsKey(date)) {
                grouped.put(date, new StatisticsEntry(date, stat.duration, stat.redeploys));
            } else {
                StatisticsEntry existing = grouped.get(date);
                // Redeploys add up while duration stays at the day's first entry: (duration 10,
                // redeploys 2) then (30, 3) on one day give duration 10 with 5 redeploys.
                grouped.put(date, new StatisticsEntry(date, existing.duration, existing.redeploys + stat.redeploys));
            }
        }
        return grouped;
    }

    private List<StatisticsEntry> filterNewStatistics(List<StatisticsEntry> data, RebelClient rc, AccessToken t) {
        // Nothing to compare returns early, so the IN query never runs with an empty date list.
        if (data.isEmpty()) return Collections.emptyList();

        List<Date> dates = extractDates(data);
        Map<Date, Integer> olds = loadStoredRedeploys(dates, rc, t);

        List<StatisticsEntry> newData = new ArrayList<>();
        for (StatisticsEntry stat : data) {
            Integer old = olds.get(stat.forDate);
            // Writes only when there is no stored row or the new count is higher: stored 5 against
            // incoming 5 is skipped, incoming 6 overwrites it.
            if (old == null || old < stat.redeploys) {
                newData.add(stat);
            }
        }
        return newData;
    }

    /**
     * Returns day to stored redeploys for this client and token only, limited to the given days.
     */
    private Map<Date, Integer> loadStoredRedeploys(List<Date> dates, RebelClient rc, AccessToken token) {
        String sql = "" +
                "SELECT for_date, redeploys " +
                "  FROM bulk_statistics s " +
                " WHERE for_date IN (:dates) AND rebel_id = :rebel AND token_id = :token";

        List<Pair<Date, Integer>> oldStats = jdbcTemplate.query(
                sql,
                new MapSqlParameterSource()
                        .addValue("dates", dates)
                        .addValue("rebel", rc.getId())
                        .addValue("token", token.getId()),
                BulkStatisticsRowMapper.getInstance()
        );

        Map<Date, Integer> result = new LinkedHashMap<>();
        for (Pair<Date, Integer> oldStat : oldStats) {
            result.put(oldStat.getKey(), oldStat.getValue());
        }
        return result;
    }

    private List<Date> extractDates(List<StatisticsEntry> data) {
        List<Date> dates = new ArrayList<>();
        for (StatisticsEntry stat : data) {
            dates.add(stat.forDate);
        }
        return dates;
    }

    public long countActiveUsers30Days(Product product) {
        String sql = "" +
                "SELECT count(DISTINCT rc.rebel_user_id) AS result " +
                "  FROM bulk_statistics s " +
                "  JOIN rebel_client rc ON rc.id = s.rebel_id " +
                " WHERE s.for_date >= :startDate " +
                "   AND rc.product = :product";

        // The window starts thirty days before DateFormats.today() and, because of >=, includes
        // that start day.
        Date today = DateFormats.today();
        Long result = jdbcTemplate.queryForObject(
                sql,
                new MapSqlParameterSource()
                        .addValue("startDate", DateUtils.addDays(today, -30))
                        .addValue("product", product.name()),
                Long.class
        );

        // A null from the query is reported as zero.
        return result == null ? 0 : result;
    }

    public long countUsersWithUnaggregated(Product product) {
        // Counts distinct users holding an active reservation on an active token of the product
        // whose client's latest statistics day, taken across all tokens, has a row not yet
        // aggregated.
        String sql = "" +
                "SELECT count(DISTINCT rc.rebel_user_id) AS result " +
                "  FROM seat_reservation sr " +
                "  JOIN access_token at ON at.id = sr.access_token_id AND at.is_active = true AND at.product = :product" +
                "  JOIN rebel_client rc ON rc.id = sr.rebel_client_id " +
                " WHERE sr.is_active = true " +
                "   AND EXISTS (SELECT 1 FROM bulk_statistics bs " +
                "     WHERE bs.rebel_id = sr.rebel_client_id AND bs.aggregated = false AND bs.for_date = " +
                "       (SELECT MAX(bs2.for_date) FROM bulk_statistics bs2 WHERE bs2.rebel_id = sr.rebel_client_id)" +
                "   )";

        Long result = jdbcTemplate.queryForObject(
                sql,
                new MapSqlParameterSource()
                        .addValue("product", product.name()),
                Long.class
        );

        return result == null ? 0 : result;
    }
}
