/*
 * Parses the raw chart form into typed values: a list of token ids, a Calendar field for the
 * interval, and from/to dates. The end date is stretched to cover its whole day. An invalid
 * interval raises a 400 through ChartService.
 */
package ls.service.chart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import ls.web.exception.HttpStatusException;
import ls.web.form.ChartParamsForm;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

class ChartParams {
  final List<Long> ids;
  final int interval;
  final Date from, to;

  ChartParams(final ChartParamsForm q) {
    this.ids = parseIds(q.getIds());
    this.interval = parseInterval(q);
    this.from = q.getFrom();
    this.to = parseTo(q);
  }

  /**
   * Null or empty input gives an empty list. StringUtils.split skips empty pieces, so "1,,2"
   * yields 1 and 2, while a non-numeric piece throws NumberFormatException.
   */
  private List<Long> parseIds(@Nullable final String ids) {
    if (ids == null) return Collections.emptyList();
    List<Long> result = new ArrayList<Long>();
    final String[] idSeq = StringUtils.split(ids, ",");
    for (String id : idSeq) {
      result.add(Long.valueOf(id));
    }
    return result;
  }

  private int parseInterval(ChartParamsForm q) {
    final String interval = q.getInterval();
    if (StringUtils.isEmpty(interval)) return Calendar.MONTH;
    // Each interval also accepts the numeric Calendar constant, so both "day" and "5" select
    // DAY_OF_MONTH. A missing or empty value defaults to MONTH.
    if (interval.equals("day") || interval.equals(Integer.toString(Calendar.DAY_OF_MONTH))) {
      return Calendar.DAY_OF_MONTH;
    }
    if (interval.equals("month") || interval.equals(Integer.toString(Calendar.MONTH))) {
      return Calendar.MONTH;
    }
    if (interval.equals("year") || interval.equals(Integer.toString(Calendar.YEAR))) {
      return Calendar.YEAR;
    }
    throw invalidIntervalException();
  }

  private HttpStatusException invalidIntervalException() {
    // badRequest throws by itself, so this method never returns normally.
    throw ChartService.badRequest("Invalid query: supported values for 'interval' parameter are 'day', 'month' and 'year'.");
  }

  @Nullable
  private Date parseTo(final ChartParamsForm q) {
    if (q.getTo() == null) return null;
    // extend the date to the end of the day to include that day into the query
    return DateUtils.addMilliseconds(DateUtils.addDays(q.getTo(), 1), -1);
  }
}
