package ls.jobs;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import ls.entity.SamplerTimeWindowDto;
import licenseserver.repository.AccessTokenRepository;
import ls.repository.model.AccessToken;
import ls.service.GlobalScheduler;
import ls.service.SamplerTimeWindowCalculator;
import ls.service.SeatSampleTotalsService;
import ls.service.ServerEnvironment;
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

/**
 * Collects "seat" samples to the seats_sample table.
 *
 * "seat" can be understood as "seat license" according to following definition:
 *
 * 1) user belongs to token,
 * 2) user has created reservation and
 * 3) reservation is active.
 *
 * @see ls.repository.model.AccessToken
 */
@Component
@Transactional
public class SeatsSamplerJob implements Runnable, Callable {

	private static final Logger logger = LoggerFactory.getLogger(SeatsSamplerJob.class);

	/**
	 * Scheduler used to re-run this job (itself) when sampling is not yet complete.
	 */
	private final GlobalScheduler jobScheduler;

	/**
	 * Service that updates the seat sample totals for a sampled window.
	 */
	private final SeatSampleTotalsService sampleRecordService;

	/**
	 * Used for executing batch-update query.
	 */
	private final NamedParameterJdbcTemplate jdbcTemplate;

	/**
	 * Repository for looking out all access tokens.
	 */
	private final AccessTokenRepository accessTokenRepository;

	/**
	 * Used to skip re-scheduling in test environments.
	 */
	private final ServerEnvironment serverEnvironment;

	/**
	 * Rewritten by setWindow on every run and read again by scheduleRetryIfIncomplete in the same
	 * run; both are null when noNewData is true.
	 */
	public Date windowStart;

	public Date windowEnd;

	private boolean noNewData;

	public SeatsSamplerJob(final GlobalScheduler jobScheduler, final SeatSampleTotalsService sampleRecordService,
			final DataSource dataSource, final AccessTokenRepository accessTokenRepository,
			final ServerEnvironment serverEnvironment) {
		this.jobScheduler = jobScheduler;
		this.sampleRecordService = sampleRecordService;
		this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
		this.accessTokenRepository = accessTokenRepository;
		this.serverEnvironment = serverEnvironment;
	}

	/**
	 * Finds the start date to be used in SeatsSampler: the most recent sample time of the existing tokens or,
	 * if there are no previous samples, the earliest reservation time, truncated to the date.
	 *
	 * @return the date for the to-be-processed window start or null if there is no data
	 */
	private Calendar resolveWindowStart(final Calendar today) {
		List<Long> whitelist = new ArrayList<>();
		// Note: only samples of existing tokens are considered.
		final Iterable<AccessToken> allTokens = accessTokenRepository.findAll();
		for (AccessToken token : allTokens) {
			whitelist.add(token.getId());
		}

		// A NULL maximum, meaning no samples for these tokens, triggers the reservation fallback.
		Date date = findLastSampleTime(whitelist);

		if (date == null) {
			date = findEarliestReservationTime();
		}

		// Note: trim the time component to have midnight exactly
		Calendar cal = CalendarUtils.toCalendar(date);
		// Null when there are neither samples nor reservations; setWindow then marks noNewData.
		if (cal != null) {
			// A last sample at 13:45 yields a start of 00:00 that day, so the day of the last
			// sample is taken again; the MERGE key overwrites those rows instead of duplicating
			// them.
			cal = CalendarUtils.truncateToDate(cal);
		}

		return cal;
	}

	/**
	 * Returns the most recent sampling time of the given tokens or NULL if no samples have been gathered at all.
	 *
	 * @return latest sampling time or null if no samples have been gathered
	 */
	private Date findLastSampleTime(List<Long> tokenIds) {
		final String sql = "SELECT MAX(created_at) FROM seats_sample WHERE token_id IN (:includeIds)";

		final List<Timestamp> result = jdbcTemplate.queryForList(sql,
				new MapSqlParameterSource().addValue("includeIds", tokenIds), Timestamp.class);

		return result.isEmpty() ? null : result.get(0);
	}

	private Date findEarliestReservationTime() {
		final String sql = "SELECT MIN(reserved_at) FROM seat_reservation";
		final List<Timestamp> results = jdbcTemplate.queryForList(sql, EmptySqlParameterSource.INSTANCE, Timestamp.class);
		return results.isEmpty() ? null : results.get(0);
	}

	@Override
	public void run() {
		runJob();
	}

	/**
	 * Calculates and persists new sample records based on seats that were occupied during given day or period.
	 */
	public Integer runJob() {
		return executeJob(Calendar.getInstance());
	}

	/**
	 * Calculates and persists new sample records based on seats that were occupied during given day or period.
	 *
	 * @param today reference time for the sampling window
	 * @return returns number of sampled rows
	 */
	protected int executeJob(final Calendar today) {
		logger.info("Running SeatsSamplerJob");
		final StopWatch watch = StopWatches.start();

		setWindow(today);

		int result = 0;

		// Totals are refreshed only when a window exists, right after that window's samples are
		// merged.
		if (!noNewData) {
			result = sampleWindow(windowStart, windowEnd);
			sampleRecordService.updateSeatSampleTotals(windowStart, windowEnd);
		} else {
			logger.debug("Skipping SeatsSampler (there seems to be no new data to sample).");
		}

		logger.info("SeatsSamplerJob completed in {} ms; inserted {} rows", StopWatches.stop(watch), result);
		scheduleRetryIfIncomplete(result);

		return result;
	}

	/*
	 * Re-schedules this job in five minutes when samples were created but the sampling window
	 * has not yet reached the present day (except in test environments).
	 */
	private void scheduleRetryIfIncomplete(final int result) {
		final boolean hasSamples = result > 0;
		// noNewData is checked first, so isRecent is never given a null windowEnd.
		final boolean samplingIncomplete = !noNewData && !isRecent(windowEnd);

		if (hasSamples && samplingIncomplete
				&& !serverEnvironment.isTest()) { // if the samples were created fully, then there is
													// no need to re-schedule this job!
			logger.info("Seats samples are not calculated fully, continuing...");
			// Re-runs this same instance; the chain stops once a run inserts nothing or the window
			// end is less than a day old.
			jobScheduler.schedule(this, 5L, TimeUnit.MINUTES);
		}
	}

	/**
	 * Whether less than a day has passed since the given date.
	 */
	private boolean isRecent(final Date endDate) {
		// Days are truncated: an end 23h59m ago counts as recent, one 24h ago does not, and a
		// future end gives a negative delta and is recent.
		final long delta = System.currentTimeMillis() - endDate.getTime();
		final long daysElapsed = TimeUnit.MILLISECONDS.toDays(delta);

		return daysElapsed < 1;
	}

	/**
	 * Sets the next sampling window, or marks that there is no data to sample.
	 */
	private void setWindow(final Calendar today) {
		final Calendar date = resolveWindowStart(today);

		if (date != null) {
			final SamplerTimeWindowDto timeWindow = SamplerTimeWindowCalculator.calculateTimeWindow(date, today);

			this.windowStart = timeWindow.start;
			this.windowEnd = timeWindow.end;
			noNewData = false;
		} else { // no data
			this.windowStart = null;
			this.windowEnd = null;
			noNewData = true;
		}
	}

	/**
	 * Runs a MERGE operation to create new samples at the window end based on current reservation data.
	 *
	 * Table's key contributes to the uniqueness of the raw samples.
	 *
	 * @param windowStart start of the next window
	 * @param windowEnd   end of the next window
	 * @return number of created rows
	 */
	private int sampleWindow(final Date windowStart, final Date windowEnd) {
		logger.info("Running the SeatsSamplerJob sampler (start = {}, end = {})", windowStart, windowEnd);

		// Rows are keyed by (:end, token, interval), so re-sampling the same window replaces
		// counts. A user with several clients is counted once, and tokens without qualifying
		// reservations get no row. Users deleted after :start are still counted if inactive.
		String batchInsertOrUpdateSql = "MERGE INTO seats_sample"
				+ " (created_at, token_id, value, interval)" + " KEY (created_at, token_id, interval)"

				+ " SELECT :end as sample_record_time, sr.access_token_id as access_token_id, COUNT(DISTINCT rc.rebel_user_id), :interval "
				+ "  FROM seat_reservation sr " + "  JOIN rebel_client rc ON rc.id = sr.rebel_client_id "
				+ "  JOIN rebel_user ru ON ru.id = rc.rebel_user_id"
				// skip users that were added after :end
				+ " WHERE ru.created_at < :end "
				// only active reservations
				+ "  AND sr.is_active = true "
				// skip users that were deleted before :start
				+ "  AND (ru.deleted_at is null OR (ru.deleted_at > :start AND ru.is_active = false))"
				+ " GROUP BY access_token_id ";

		int insertedOrModifiedRows = jdbcTemplate.update(batchInsertOrUpdateSql, new MapSqlParameterSource()
				.addValue("end", windowEnd).addValue("start", windowStart).addValue("interval", 5));

		return insertedOrModifiedRows;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object call() {
		return runJob();
	}
}
