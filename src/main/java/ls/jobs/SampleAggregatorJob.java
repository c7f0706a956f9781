package ls.jobs;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import ls.util.CalendarUtils;
import ls.util.StopWatches;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Carries out rollup aggregation of the samples stored in the seats_sample table.
 *
 * <p>
 * Samples are aggregated per token into hour, day, month and year samples, each from the next smaller
 * interval. The newly aggregated values are placed in the same table with the matching interval.
 * </p>
 *
 * <p>
 * Aggregation is done using simple MAX function: values are not added up in any way.
 * </p>
 *
 */
@Component
@Transactional
public class SampleAggregatorJob implements Runnable, Callable {

	private static final Logger logger = LoggerFactory.getLogger(SampleAggregatorJob.class);

	private final AtomicBoolean running = new AtomicBoolean(false);

	private static final String TABLE_NAME = "seats_sample";

	private final NamedParameterJdbcTemplate jdbcTemplate;

	public SampleAggregatorJob(final DataSource dataSource) {
		this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
	}

	@Override
	public void run() {
		aggregate();
	}

	/**
	 * Executes aggregation.
	 *
	 * @return total number of aggregated rows as a sum of all aggregated rows.
	 */
	public Integer aggregate() {
		// Overlapping calls return 0 instead of merging the same rows concurrently; the flag is
		// cleared in finally even when a step throws.
		if (!running.compareAndSet(false, true)) {
			logger.info("Another instance of SampleAggregatorJob job already running! Skipping!");
			return 0;
		}

		logger.info("Running SampleAggregatorJob");
		StopWatch watch = StopWatches.start();
		int totalResults = 0;

		try {
			// Order matters: each interval is built from rows of the next smaller interval, so
			// hours must be merged before days, days before months, months before years.
			totalResults += aggregateInterval(Calendar.HOUR_OF_DAY);
			totalResults += aggregateInterval(Calendar.DAY_OF_MONTH);
			totalResults += aggregateInterval(Calendar.MONTH);
			totalResults += aggregateInterval(Calendar.YEAR);

			return totalResults;

		} finally {
			logger.info("SampleAggregatorJob completed in {} ms; total rows created = {}.", StopWatches.stop(watch), totalResults);

			running.set(false);
		}
	}

	/**
	 * Executes aggregation to all tokens
	 *
	 * @param interval aggregation period
	 * @return number of rows created
	 */
	private int aggregateInterval(final int interval) {
		return aggregateTable(TABLE_NAME, interval);
	}

	private int aggregateTable(final String tableName, final int interval) {
		final Date latestDate = findLatestAggregated(tableName, interval);

		StopWatch watch = StopWatches.start();

		// Source rows from the latest aggregated bucket onward are regrouped, so that bucket is
		// rebuilt with late samples. For example, if the newest hour row is 14:00, samples from
		// 14:00 on are merged again. The MERGE key overwrites existing buckets rather than
		// duplicating them, so the count includes updated rows.
		final String sql = "MERGE INTO " + tableName + " (created_at, token_id, value, interval)  " +
				" KEY (created_at, token_id, interval)  " +
				" SELECT min(ls_truncate(created_at, :targetTimeUnit)), token_id, MAX(value), :targetTimeUnit " +
				"    FROM " + tableName + "     WHERE interval = :fromTimeUnit " +
				(latestDate != null ? "AND created_at >= :endOfAggregatedData " : "") +
				"    GROUP BY token_id, ls_truncate(created_at, :targetTimeUnit)";

		final int countInsertedRows = jdbcTemplate.update(sql, new MapSqlParameterSource()
				.addValue("endOfAggregatedData", latestDate)
				.addValue("targetTimeUnit", interval)
				.addValue("fromTimeUnit", CalendarUtils.smallerField(interval)));

		logger.debug("SampleAggregetorJob#aggregateImpl main sql insert completed in {} ms; inserted {} rows; table: {}; interval: {}, startDate: {}", StopWatches.stop(watch), countInsertedRows, tableName, interval, latestDate);
		return countInsertedRows;
	}

	/**
	 * Fetches the latest aggregated row date for the given interval.
	 *
	 * @param interval
	 * @return date of latest aggregated data or null if there is not any
	 */
	private Date findLatestAggregated(final String tableName, final int interval) {
		// MAX over no rows still yields one row holding NULL, so null normally comes from that row
		// rather than from an empty list.
		final String sql = "" +
				"SELECT MAX(created_at)   FROM " + tableName + "  WHERE interval = :targetTimeUnit ";

		List<Timestamp> endOfAggregatedData = jdbcTemplate.queryForList(sql,
				new MapSqlParameterSource("targetTimeUnit", interval), Timestamp.class);

		return endOfAggregatedData.isEmpty() ? null : endOfAggregatedData.get(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object call() {
		return aggregate();
	}
}
