/*
 * Shared template for the chart services. Subclasses supply the SQL rows, the CSV table shape, the
 * cell formatting and the download file name. This class turns those rows into either a JSON
 * series for charts or a CsvTable. The JSON path groups rows per token into date-sorted maps and
 * pads every gap in the range with zero, while the CSV path emits only the rows returned.
 */
package ls.service.chart;

import com.avaje.ebean.SqlRow;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ls.repository.model.AccessToken;
import ls.repository.model.Product;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

import ls.util.CalendarUtils;
import ls.util.DateFormats;
import ls.util.JsonService;

abstract class BaseSeriesService {

  static final String CONTENT_DISPOSITION = "Content-Disposition";
  /**
   * Sixty thousand milliseconds; subclasses use it to let at most one download report through per
   * minute.
   */
  static final long ONE_MINUTE_MILLIS = TimeUnit.MINUTES.toMillis(1);

  private final JsonService nodeFactory;

  protected BaseSeriesService(JsonService nodeFactory) {
    this.nodeFactory = nodeFactory;
  }

  @Nonnull
  String intervalLabel(final int calendarField) {
    final String label = CalendarUtils.fieldName(calendarField);
    return StringUtils.capitalize(label);
  }

  /**
   * Subclasses return the file name used in the CSV download header.
   */
  protected abstract String seriesName(Product product);


  /**
   * Series follow the order of query.tokenIds. An id with no loaded token is skipped, so the array
   * can be shorter than the request or even empty. Each entry uses the token id as both label and
   * colour, and its data is a list of [ISO date, value] pairs in ascending date order.
   */
  ArrayNode buildSeries(ChartQuery query) {
    final ArrayNode result = nodeFactory.newArrayNode();
    final SortedMap<Long, SortedMap<Date, Long>> series = groupByTokenAndDate(query);
    for (final Long tokenId : query.tokenIds) {
      final SortedMap<Date, Long> tokenLine = series.get(tokenId);
      if (tokenLine == null) continue;
      final ObjectNode data = result.addObject();
      data.put("label", tokenId);
      data.put("color", tokenId);

      final ArrayNode values = data.putArray("data");
      for (final Map.Entry<Date, Long> point : tokenLine.entrySet()) {
        final ArrayNode pointEntry = values.addArray();
        pointEntry.add(DateFormats.formatIsoDate(point.getKey()));
        pointEntry.add(point.getValue());
      }
    }
    return result;
  }

  private SortedMap<Long, SortedMap<Date, Long>> groupByTokenAndDate(final ChartQuery query) {
    final List<SqlRow> rows = queryRows(query);

    final SortedMap<Long, SortedMap<Date, Long>> series = new TreeMap<Long, SortedMap<Date, Long>>();

    // Every loaded token gets a series up front, so a token without samples still ends up with an
    // all-zero line.
    for (final AccessToken token : query.tokens.values()) {
      series.put(token.getId(), new TreeMap<Date, Long>());
    }
    for (SqlRow row : rows) {
      final Long tokenId = row.getLong("token_id");
      // Rows without a token id are ignored.
      if (tokenId == null) continue;
      final SortedMap<Date, Long> tokenSeries = series.get(tokenId);
      // Samples are bucketed by truncating their timestamp to the interval field. If two rows fall
      // in one bucket, the later row overwrites the earlier value.
      Date createdAt = DateUtils.truncate(row.getTimestamp("created_at"), query.interval);
      tokenSeries.put(createdAt, row.getLong("value"));
    }

    // fill in any missing data points for the date range
    Date from = query.rangeStart;
    // If the start lies after the end, filling begins at the end instead, which yields a single
    // point rather than none.
    if (from.after(query.rangeEnd)) {
      from = query.rangeEnd;
    }
    for (final SortedMap<Date, Long> tokenSeries : series.values()) {
      final Calendar startCal = DateUtils.toCalendar(from);
      // Steps one interval at a time up to rangeEnd inclusive. For example, a day interval over a
      // three-day range holding one sample gives three points, two of them zero. Filled dates
      // match sample dates only when the start sits on an interval boundary.
      while (startCal.getTime().compareTo(query.rangeEnd) <= 0) {
        if (!tokenSeries.containsKey(startCal.getTime())) {
          tokenSeries.put(startCal.getTime(), 0L);
        }
        startCal.add(query.interval, 1);
      }
    }
    return series;
  }

  /**
   * Unlike the JSON series, the table holds only the rows returned; CsvTable later writes gaps as
   * 0.00.
   */
  CsvTable buildTable(final ChartQuery query) {
    final CsvTable table = createTable(query);
    final List<SqlRow> rows = queryRows(query);
    final SimpleDateFormat sdf = dateFormatFor(query.interval);

    for (final SqlRow row : rows) {
      final String tokenId = String.valueOf(row.getLong("token_id"));
      // created_at is read as a long and formatted as milliseconds to form the row key. Rows
      // sharing token and key overwrite each other in the table.
      table.addCell(cellValue(row), tokenId, sdf.format(row.getLong("created_at")));
    }
    return table;
  }

  @Nonnull
  private static SimpleDateFormat dateFormatFor(final int interval) {
    // Month and year intervals print only that precision, and every sub-day field prints a full
    // timestamp. Anything else, including the day interval, prints a plain date.
    switch (interval) {
      case Calendar.MONTH: return DateFormats.newLenientFormat("yyyy-MM");
      case Calendar.YEAR: return DateFormats.newLenientFormat("yyyy");
      case Calendar.HOUR:
      case Calendar.HOUR_OF_DAY:
      case Calendar.MINUTE:
      case Calendar.SECOND:
      case Calendar.MILLISECOND: return DateFormats.newLenientFormat("yyyy-MM-dd HH:mm:ss");
      default: return DateFormats.newLenientFormat("yyyy-MM-dd");
    }
  }

  @Nonnull
  protected abstract CsvTable createTable(final ChartQuery query);

  /**
   * Subclasses turn a row's value into the text of one CSV cell.
   */
  protected abstract String cellValue(final SqlRow row);

  @Nonnull
  protected abstract List<SqlRow> queryRows(final ChartQuery query);
}
