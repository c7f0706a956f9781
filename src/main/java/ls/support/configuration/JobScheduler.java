/*
 * Registers the server's recurring background jobs with the global scheduler. After bean
 * construction, init hands a JobRunnable to the scheduler, which then calls scheduleJobs.
 * Invalidation, lease expiry, purging, version checks, status logging, expiring-licence mail and
 * reporting are registered unconditionally. Chart sampling, seat-reservation cleanup, database
 * backup and the old-Java warning are added only when their checks pass. Most jobs go through
 * scheduleWithFixedDelay, while the two hourly chart samplers and the backup go through
 * scheduleAtFixedRate.
 */
package ls.support.configuration;

import static java.util.concurrent.TimeUnit.DAYS;
import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import ls.jobs.BulkStatisticsSamplerJob;
import ls.jobs.DataPurgerJob;
import ls.jobs.DatabaseBackupJob;
import ls.jobs.ExpiringLicenseMailerJob;
import ls.jobs.LatestVersionCheckerJob;
import ls.jobs.LeaseExpiratorJob;
import ls.jobs.LicenseInvalidatorJob;
import ls.jobs.OldJavaNotificationJob;
import ls.jobs.RebelUserStatisticsAggregatorJob;
import ls.jobs.RedeploysSamplerJob;
import ls.jobs.ReportingJob;
import ls.jobs.SampleAggregatorJob;
import ls.jobs.SeatReservationDeactivatorJob;
import ls.jobs.SeatsSamplerJob;
import ls.jobs.StatusLoggerJob;
import ls.service.ActivationService;
import ls.service.GlobalScheduler;
import ls.service.ServerEnvironment;
import ls.util.CalendarUtils;
import ls.util.DateFormats;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JobScheduler {

  private static final Logger logger = LoggerFactory.getLogger(JobScheduler.class);

  @Resource
  private GlobalScheduler scheduler;
  @Resource
  private LicenseInvalidatorJob licenseInvalidatorJob;
  @Resource
  private LeaseExpiratorJob leaseExpiratorJob;
  @Resource
  private LatestVersionCheckerJob latestVersionCheckerJob;
  @Resource
  private SeatsSamplerJob seatsSamplerJob;
  @Resource
  private DataPurgerJob dataPurgerJob;
  @Resource
  private ReportingJob reportingJob;
  @Resource
  private SeatReservationDeactivatorJob seatReservationDeactivatorJob;
  @Resource
  private ExpiringLicenseMailerJob expiringLicenseMailerJob;
  @Resource
  private DatabaseBackupJob databaseBackupJob;
  @Resource
  private SampleAggregatorJob sampleAggregatorJob;
  @Resource
  private StatusLoggerJob statusLoggerJob;
  @Resource
  private RebelUserStatisticsAggregatorJob rebelUserStatisticsAggregatorJob;
  @Resource
  private OldJavaNotificationJob oldJavaNotificationJob;
  @Resource
  private BulkStatisticsSamplerJob bulkStatisticsSamplerJob;
  @Resource
  private RedeploysSamplerJob redeploysSamplerJob;

  @Resource
  private ActivationService activationService;
  @Resource
  private ServerEnvironment serverEnvironment;

  @PostConstruct
  public void init() {
    // In a test environment nothing is scheduled, so no background job ever runs.
    if (serverEnvironment.isTest()) {
      return;
    }
    // Registration runs as a scheduler task instead of inside bean construction.
    scheduler.execute(JobRunnable.of(this));
  }

  final void scheduleJobs() {
    logger.debug("Scheduling jobs");

    // First run straight away, then a 30-minute delay between runs.
    schedule(licenseInvalidatorJob, new JobSchedule(0, MINUTES, 30, MINUTES));
    schedule(leaseExpiratorJob, new JobSchedule(0, MINUTES, 1, MINUTES));

    if (activationService.isChartsJobsEnabled()) {
      // Used as the base for hour-aligned runs: if nextHour() is 8 minutes away, this is about
      // 480000.
      long millisToNextHour = DateFormats.nextHour().getTime() - System.currentTimeMillis();
      long initDelayMillis = MINUTES.toMillis(3);
      long initSampleAggregationDelayMillis = MINUTES.toMillis(10);
      long hourInMilis = HOURS.toMillis(1);
      // With 8 minutes to the hour, this is 480000 + 180000 = 660000, so hourly seat sampling
      // lands 3 minutes past each hour; the aggregation delay is 480000 + 600000 = 1080000, or 10
      // minutes past.
      long millisToNextHourAndExtraMiliis = millisToNextHour + initDelayMillis;
      long millisToNextHourAndTenMilis = millisToNextHour + initSampleAggregationDelayMillis;

      Calendar firstRun = Calendar.getInstance();
      // This calendar exists only for the log line; the int cast holds while the delay stays below
      // about 24.8 days.
      firstRun.add(Calendar.MILLISECOND, (int) millisToNextHourAndExtraMiliis);
      logger.info("ChartsJobs ( next fixed rate SeatsSamplerJob execution start = {}, delay millis = {})",
              CalendarUtils.formatDateTime(firstRun),
              millisToNextHourAndExtraMiliis);
      Calendar firstSampleRun = Calendar.getInstance();
      firstSampleRun.add(Calendar.MILLISECOND, (int) millisToNextHourAndTenMilis);
      logger.info("ChartsJobs ( next fixed rate SampleAggregatorJob execution start = {}, delay millis = {})",
              CalendarUtils.formatDateTime(firstSampleRun),
              millisToNextHourAndTenMilis);
      scheduler.scheduleAtFixedRate(seatsSamplerJob, millisToNextHourAndExtraMiliis, hourInMilis, TimeUnit.MILLISECONDS);
      scheduler.scheduleAtFixedRate(sampleAggregatorJob, millisToNextHourAndTenMilis, hourInMilis, TimeUnit.MILLISECONDS);

      // Adds a one-off seat sample 3 minutes after startup when the first hourly run is more than
      // 3 minutes away. With 8 minutes left, 480000 > 180000, so it runs at +3 min and the hourly
      // series starts at +11 min; with 2 minutes left it is skipped, because the hourly run comes
      // at +5 min anyway.
      if (millisToNextHour > initDelayMillis) {
        Calendar startTime = Calendar.getInstance();
        startTime.add(Calendar.MILLISECOND, (int) initDelayMillis);
        logger.info("ChartsJobs ( next SeatsSamplerJob execution start = {}, delay millis = {})",
            CalendarUtils.formatDateTime(startTime),
            initDelayMillis);
        scheduler.schedule(seatsSamplerJob, initDelayMillis, MILLISECONDS);
      }

      // The same one-off rule with a 10-minute delay. With 8 minutes left, 480000 > 600000 is
      // false, so no extra aggregation runs and the first one is the hourly run at +18 min.
      if (millisToNextHour > initSampleAggregationDelayMillis) {
        Calendar startTime = Calendar.getInstance();
        startTime.add(Calendar.MILLISECOND, (int) initSampleAggregationDelayMillis);
        logger.info("ChartsJobs ( next SampleAggregatorJob execution start = {}, delay millis = {})",
            CalendarUtils.formatDateTime(startTime),
            initSampleAggregationDelayMillis);

        scheduler.schedule(sampleAggregatorJob, initSampleAggregationDelayMillis, MILLISECONDS);
      }

      // Both samplers repeat every 10 minutes; the 1- and 2-minute initial delays keep their first
      // runs apart.
      schedule(bulkStatisticsSamplerJob, new JobSchedule(1, MINUTES, 10, MINUTES));
      schedule(redeploysSamplerJob, new JobSchedule(2, MINUTES, 10, MINUTES));
    } else {
      logger.warn("WARNING!! You are running with the background jobs preparing data for statistics charts DISABLED! " +
          "Charts will not be able to show you the new usage data!");
    }

    schedule(dataPurgerJob, new JobSchedule(5, MINUTES, 15, MINUTES));
    schedule(latestVersionCheckerJob, new JobSchedule(0, MINUTES, 1, DAYS));
    // defaultInterval gives a first run after 85 seconds, then an hour between runs.
    schedule(statusLoggerJob, defaultInterval());
    schedule(expiringLicenseMailerJob, new JobSchedule(1, MINUTES, 4, HOURS));
    schedule(reportingJob, new JobSchedule(30, MINUTES, 1, DAYS));

    // The cleanup job is scheduled only when the job itself reports a valid key file.
    if (seatReservationDeactivatorJob.isLicenseValid()) {
      logger.info("Found valid seats-cleanup.key in the License Server root, enabling the automatic old-seat-deactivator job!");
      schedule(seatReservationDeactivatorJob, new JobSchedule(0, MINUTES, 1, DAYS));
    }

    // First backup after minutesUntilNextSunday3am() minutes, then at a fixed 7-day rate, so later
    // runs keep the same weekday and hour instead of drifting with run time.
    if (activationService.isBackupEnabled()) {
      scheduleAtFixedRate(databaseBackupJob,
        new JobSchedule(DateFormats.minutesUntilNextSunday3am(), MINUTES, 7, DAYS));
    }

    // isChartsJobsEnabled is called again here rather than reusing the earlier result.
    if (activationService.isChartsJobsEnabled()) {
      schedule(rebelUserStatisticsAggregatorJob, new JobSchedule(1, MINUTES, 1, HOURS));
    }

    if (oldJavaNotificationJob.isOldJava()) {
      // Boolean.getBoolean is true only when the system property equals "true", ignoring case; the
      // first warning then comes after 20 seconds instead of 20 minutes.
      boolean testMode = Boolean.getBoolean("rebel.ls.test.fast-old-java-warning");
      schedule(oldJavaNotificationJob, new JobSchedule(20, testMode ? SECONDS : MINUTES, 1, DAYS));
    }
  }

  /**
   * Every JobSchedule stores milliseconds, so its getUnit is passed alongside the two values.
   */
  private void schedule(Runnable command, JobSchedule schedule) {
    scheduler.scheduleWithFixedDelay(command, schedule.getInitialDelay(), schedule.getPeriod(), JobSchedule.getUnit());
  }

  private void scheduleAtFixedRate(Runnable command, JobSchedule schedule) {
    scheduler.scheduleAtFixedRate(command, schedule.getInitialDelay(), schedule.getPeriod(), JobSchedule.getUnit());
  }

  /**
   * Shared by jobs without their own timing; currently only the status logger uses it.
   */
  private JobSchedule defaultInterval() {
    return new JobSchedule(85, SECONDS, 1, HOURS);
  }
}
