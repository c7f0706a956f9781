/*
 * Serves the seats-in-use chart from seats_sample rows, both as a JSON series and as a
 * downloadable CSV of raw sample counts. Both paths build a ChartQuery through ChartService and
 * hand it to the base class, which calls back into queryRows, createTable and cellValue. A CSV
 * download also bumps a persistent counter and, at most once a minute per instance, schedules a
 * report event. The timestamp behind that limit is the only mutable field.
 */
package ls.service.chart;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.SqlRow;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import ls.entity.reporting.csv.SeatsUsedCsvDownloadedEvent;
import ls.jobs.ReportDispatcher;
import ls.support.SupportConstants;
import ls.util.DateFormats;
import ls.util.JsonService;
import licenseserver.repository.CsvDownloadCounter;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.AccessToken;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Product;
import ls.web.exception.HttpStatusException;
import ls.web.form.ChartParamsForm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class SeatsInUseChartService extends BaseSeriesService {
  private static final Logger log = LoggerFactory.getLogger(SeatsInUseChartService.class);

  /**
   * Time of the last scheduled report; starting at zero makes the first download always report.
   */
  private long lastEventTime = 0;
  private final ReportDispatcher reportDispatcher;
  private final SystemSettingsRepository usageRepository;
  private final EbeanServer ebeanServer;
  private final ChartService chartQueryBuilder;

  public SeatsInUseChartService(ReportDispatcher reportDispatcher, EbeanServer ebeanServer, SystemSettingsRepository usageRepository, ChartService chartQueryBuilder, JsonService nodeFactory) {
    super(nodeFactory);
    this.reportDispatcher = reportDispatcher;
    this.ebeanServer = ebeanServer;
    this.usageRepository = usageRepository;
    this.chartQueryBuilder = chartQueryBuilder;
  }

  public ArrayNode getSeries(final ChartParamsForm q) {
    ChartQuery qq = chartQueryBuilder.buildQuery(q);
    log.debug("getSeatsInUseSeries - {}", qq);
    // Uses buildQuery, whose range defaults differ from those of the CSV export.
    return buildSeries(qq);
  }

  public ResponseEntity<String> getSeriesCsv(final LicenseServerUser user, final ChartParamsForm q) {
    // The false flag means an empty id list loads no tokens, which the next check turns into a
    // 400.
    ChartQuery qq = chartQueryBuilder.buildQueryForAllTokens(false, q);

    log.debug("getSeatsInUseSeriesCSV - {}", qq);

    // Both lists are checked, because ids may be given while none of them resolve to a stored
    // token.
    if (qq.tokenIds.isEmpty() || qq.tokens.isEmpty()) { //we need at least one token for product
      throw new HttpStatusException(HttpStatus.BAD_REQUEST, "Invalid query: 'ids' parameter needs to be defined.");
    }

    // The product, and with it the file name, comes from the first loaded token in request order.
    final Product product = qq.tokens.values().iterator().next().getProduct();
    final CsvTable csv = buildTable(qq);
    final ArrayList<AccessToken> tokens = new ArrayList<AccessToken>(qq.tokens.values());
    publishDownloadEvent(new SeatsUsedCsvDownloadedEvent(qq.from, qq.to, tokens, qq.interval, user, product));
    return ResponseEntity.ok()
        .header(CONTENT_DISPOSITION, "attachment; filename=" + seriesName(product))
        .contentType(SupportConstants.CSV_MEDIA_TYPE).body(csv.toCsv());
  }

  @Nonnull
  @Override
  protected CsvTable createTable(ChartQuery query) {
    // No unit suffix is used, since seat counts are written as plain integers.
    return new CsvTable(intervalLabel(query.interval), query.tokens.values(), "");
  }

  @Override
  protected String cellValue(SqlRow row) {
    return String.valueOf(row.getLong("value"));
  }

  private void publishDownloadEvent(final SeatsUsedCsvDownloadedEvent event) {
    // The counter grows on every download, while the report is limited by time.
    usageRepository.incrementCsvDownloadCount(CsvDownloadCounter.SEATS_IN_USE);
    // Schedules the report only when more than a minute has passed since the last one was
    // scheduled.
    if (System.currentTimeMillis() > lastEventTime + ONE_MINUTE_MILLIS) {
      lastEventTime = System.currentTimeMillis();
      reportDispatcher.scheduleReport(event);
    }
  }

  @Nonnull
  @Override
  protected List<SqlRow> queryRows(final ChartQuery query) {
    List<SqlRow> rows = new ArrayList<SqlRow>();
    // Skips the database entirely when no tokens were loaded, returning an empty list.
    if (!query.tokens.isEmpty()) {
      // Both bounds are inclusive, and each compares the truncated sample time with the resolved
      // range.
      rows.addAll(ebeanServer.createSqlQuery(
          "SELECT token_id, created_at, value " +
              " FROM seats_sample s " +
              " WHERE s.interval = :interval " +
              "   AND s.token_id IN (:tokens) " +
              "   AND TRUNCATE(s.created_at) >= :minDate " +
              "   AND TRUNCATE(s.created_at) <= :maxDate " +
              "")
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
    // Produces names of the form <product>-seats-in-use-<ISO date>.csv using today's date.
    return String.format("%s-%s-%s.csv", product.getUrlName(), "seats-in-use", date);
  }
}
