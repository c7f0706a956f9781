/*
 * Serves the time-saved chart from redeploys_sample rows in three forms: a JSON series, a
 * single-token JSON object, or a CSV whose millisecond values are shown as hours. Every path
 * builds a ChartQuery through ChartService and hands it to the base class, which calls back into
 * queryRows, createTable and cellValue. A CSV download always exports JRebel data. If no ids are
 * given, it covers every active JRebel token. Downloads bump a counter, and report events are
 * limited to one per minute per instance.
 */
package ls.service.chart;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.SqlRow;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import ls.entity.reporting.csv.TimeSavedCsvDownloadedEvent;
import ls.jobs.ReportDispatcher;
import ls.support.SupportConstants;
import ls.util.DateFormats;
import ls.util.JsonService;
import licenseserver.repository.CsvDownloadCounter;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.AccessToken;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Product;
import ls.web.form.ChartParamsForm;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class TimeSavedChartService extends BaseSeriesService {
  private static final Logger log = LoggerFactory.getLogger(TimeSavedChartService.class);

  private long lastEventTime = 0;
  private final ReportDispatcher reportDispatcher;
  private final SystemSettingsRepository usageRepository;
  private final EbeanServer ebeanServer;
  private final ChartService chartQueryBuilder;

  public TimeSavedChartService(final ReportDispatcher reportDispatcher, final EbeanServer ebeanServer, final SystemSettingsRepository usageRepository, final ChartService chartQueryBuilder, JsonService nodeFactory) {
    super(nodeFactory);
    this.reportDispatcher = reportDispatcher;
    this.ebeanServer = ebeanServer;
    this.usageRepository = usageRepository;
    this.chartQueryBuilder = chartQueryBuilder;
  }

  public ArrayNode getSeries(final ChartParamsForm q) {
    ChartQuery qq = chartQueryBuilder.buildQuery(q);
    log.debug("getTimeSavedSeries - {} ", qq);
    return buildSeries(qq);
  }

  /**
   * Computes the range here with fourteen days ago and now as the extra arguments, then builds the
   * query from these already-truncated dates. For an unknown token id the series array is empty
   * and Jackson's get(0) yields null, so the method returns null.
   */
  public ObjectNode getSeriesForToken(long id, int interval, Date from, Date to) {
    Date rangeStart = DateFormats.truncate(interval, from, DateUtils.addDays(new Date(), -14));
    Date rangeEnd = DateFormats.truncate(interval, to, new Date());
    return (ObjectNode) buildSeries(chartQueryBuilder.buildSingleTokenQuery(id, rangeStart, rangeEnd, interval)).get(0);
  }

  public ResponseEntity<String> getSeriesCsv(final LicenseServerUser user, final ChartParamsForm q) {
    // The true flag makes an empty id list export every active JRebel token.
    final ChartQuery qq = chartQueryBuilder.buildQueryForAllTokens(true, q);
    log.debug("getTimeSavedSeriesCSV - {}", qq);

    // The product is fixed to JRebel whatever tokens were loaded.
    final Product product = Product.JRebel;
    final CsvTable csv = buildTable(qq);
    // When no ids were requested, the event carries an empty token list even though all active
    // JRebel tokens were exported.
    final List<AccessToken> tokens = qq.tokenIds.isEmpty() ? Collections.<AccessToken>emptyList() : new ArrayList<AccessToken>(qq.tokens.values());
    publishDownloadEvent(new TimeSavedCsvDownloadedEvent(qq.from, qq.to, tokens, qq.interval, user));

    return ResponseEntity.ok()
        .header(CONTENT_DISPOSITION, "attachment; filename=" + seriesName(product))
        .contentType(SupportConstants.CSV_MEDIA_TYPE).body(csv.toCsv());
  }

  @Nonnull
  @Override
  protected CsvTable createTable(ChartQuery query) {
    // Header labels get an " (h)" suffix because the cells hold hours.
    return new CsvTable(intervalLabel(query.interval), query.tokens.values(), " (h)");
  }

  @Override
  protected String cellValue(SqlRow row) {
    return formatHours(row.getLong("value"));
  }

  private String formatHours(final long ms) {
    // Divides by 3,600,000 ms per hour, so 5,400,000 becomes 1.50. Locale.US keeps a dot as the
    // decimal separator, so the value never adds a comma to the CSV row.
    final double h = ms / 3.6E06;
    return String.format(Locale.US, "%.2f", h);
  }

  private void publishDownloadEvent(final TimeSavedCsvDownloadedEvent event) {
    usageRepository.incrementCsvDownloadCount(CsvDownloadCounter.TIME_SAVED);
    // Schedules the report only when more than a minute has passed since the last one; the counter
    // above still counts every download.
    if (System.currentTimeMillis() > lastEventTime + ONE_MINUTE_MILLIS) {
      lastEventTime = System.currentTimeMillis();
      reportDispatcher.scheduleReport(event);
    }
  }

  @Nonnull
  @Override
  protected List<SqlRow> queryRows(ChartQuery query) {
    List<SqlRow> rows = new ArrayList<SqlRow>();
    // Skips the database entirely when no tokens were loaded, returning an empty list.
    if (!query.tokens.isEmpty()) {
      // Both bounds are inclusive, and each compares the truncated sample time with the resolved
      // range.
      rows.addAll(ebeanServer.createSqlQuery(
          "SELECT token_id, created_at, value " +
              " FROM redeploys_sample s " +
              " WHERE s.interval = :interval " +
              "   AND s.token_id IN (:tokens) " +
              "   AND TRUNCATE(s.created_at) >= :minDate " +
              "   AND TRUNCATE(s.created_at) <= :maxDate")
          .setParameter("interval", query.interval)
          .setParameter("tokens", query.tokens.keySet())
          .setParameter("minDate", query.rangeStart)
          .setParameter("maxDate", query.rangeEnd)
          .findList());
    }
    return rows;
  }

  @Override
  protected String seriesName(final Product product) {
    final String date = DateFormats.formatIsoDate(new Date());
    // Produces names of the form <product>-time-saved-<ISO date>.csv using today's date.
    return String.format("%s-%s-%s.csv", product.getUrlName(), "time-saved", date);
  }
}
