/*
 * Reads seats_sample rows for total-token access groups and turns them into the latest snapshot or
 * daily averages. The 7, 30 and 365 day windows, and the window from the earliest license upload
 * time in SystemSettingsRepository, all go through averageSince for JRebel, which divides the
 * summed samples by the elapsed whole days.
 */
package licenseserver.repository;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.SqlRow;

import java.sql.Date;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import ls.entity.SeatsSampleDto;
import ls.repository.model.Product;
import ls.util.DateFormats;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Repository;

@Repository
public class SeatsSampleRepository {

  private final EbeanServer server;
  private final SystemSettingsRepository systemSettingsRepository;

  public SeatsSampleRepository(EbeanServer server, SystemSettingsRepository systemSettingsRepository) {
    this.server = server;
    this.systemSettingsRepository = systemSettingsRepository;
  }

  /*
   * Common things: total org tokens, interval = 5
   */
  public SeatsSampleDto findLatestSample() {
    String sql =
        "SELECT SUM(ss.value) AS seats_sum, ss.created_at AS sample_time"
            + "   FROM seats_sample ss"
            + "   JOIN access_token at ON at.id = ss.token_id"
            + "   JOIN access_group ag ON ag.id = at.group_id AND ag.is_total_token = true"
            + "   WHERE ss.interval = :interval"
            + "     AND ss.created_at = (SELECT max(created_at) FROM seats_sample WHERE interval = :interval)"
            + "   GROUP BY ss.created_at";
    // Calendar.DATE is bound only as the numeric interval value stored with samples; a null row
    // means no sample at that interval, answered as today with zero seats.
    SqlRow row = server.createSqlQuery(sql).setParameter("interval", Calendar.DATE).findUnique();
    if (row == null) {
      return new SeatsSampleDto(DateFormats.today(), 0);
    }
    Integer sum = row.getInteger("seats_sum");
    Date time = row.getDate("sample_time");
    return new SeatsSampleDto(time, sum);
  }

  public java.util.Date findLatestSampleTime() {
    String sql = "SELECT MAX(created_at) latest FROM seats_sample";
    SqlRow row = server.createSqlQuery(sql).findUnique();
    // MAX over the whole table always yields one row, so row is not null; latest is null when the
    // table is empty.
    return row.getTimestamp("latest");
  }

  public double averageLastWeek() {
    return averageSince(DateUtils.addDays(new java.util.Date(), -7), Product.JRebel);
  }

  public double averageLastMonth() {
    return averageSince(DateUtils.addDays(new java.util.Date(), -30), Product.JRebel);
  }

  public double averageLastYear() {
    return averageSince(DateUtils.addDays(new java.util.Date(), -365), Product.JRebel);
  }

  public double averageSinceRangeStart() {
    return averageSince(systemSettingsRepository.getEarliestLicenseUploadTime(), Product.JRebel);
  }

  double averageSince(java.util.Date startDate, Product product) {
    // No deduplication of users. No checks for rebel suite.
    String sql =
        "SELECT SUM(ss.value) AS result"
            + "   FROM seats_sample ss"
            + "   JOIN access_token at ON at.id = ss.token_id"
            + "   JOIN access_group ag ON ag.id = at.group_id AND ag.is_total_token = true"
            + "  WHERE ss.interval = :interval AND ss.created_at > :startDate "
            + "   AND at.product = :product ";
    Double sum =
        server
            .createSqlQuery(sql)
            .setParameter("product", product)
            .setParameter("interval", Calendar.DATE)
            .setParameter("startDate", startDate)
            .findUnique()
            .getDouble("result");
    // SUM gives NULL when no sample matches, which is reported as an average of 0.
    if (sum == null) {
      return 0;
    }
    // Whole days from startDate to now, floored at 1 so a start within the last day divides by
    // one; for averageLastWeek a sum of 700 over 7 days gives 100.0.
    long range = System.currentTimeMillis() - startDate.getTime();
    long days = Math.max(1, TimeUnit.MILLISECONDS.toDays(range));
    return sum / days;
  }
}
