/*
 * Immutable bundle handed from ChartService to the series services. It holds the requested token
 * ids, the tokens actually loaded, the requested from/to dates and the resolved range that the SQL
 * queries and the gap filling use.
 */
package ls.service.chart;

import java.util.Date;
import java.util.List;
import java.util.Map;

import ls.repository.model.AccessToken;

import org.apache.commons.lang3.builder.ToStringBuilder;

import ls.util.CalendarUtils;

class ChartQuery {
  final List<Long> tokenIds;
  final Map<Long, AccessToken> tokens;
  final Date from, to;
  final int interval;
  /**
   * Resolved bounds used in SQL and for zero-filling. By contrast, from and to keep the raw
   * request and may be null.
   */
  final Date rangeStart, rangeEnd;

  ChartQuery(List<Long> tokenIds, Map<Long, AccessToken> tokens, Date from, Date to, int interval, Date rangeStart, Date rangeEnd) {
    this.tokenIds = tokenIds;
    this.tokens = tokens;
    this.from = from;
    this.to = to;
    this.interval = interval;
    this.rangeStart = rangeStart;
    this.rangeEnd = rangeEnd;
  }


  @Override
  public String toString() {
    // Logs the resolved range under the names from and to, not the dates as requested.
    return new ToStringBuilder(this)
        .append("requestTokenIds", tokenIds)
        .append("interval", CalendarUtils.fieldName(interval))
        .append("from", rangeStart)
        .append("to", rangeEnd)
        .toString();
  }
}
