package ls.service.chart;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.SqlRow;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import licenseserver.repository.AccessTokenRepository;
import ls.repository.model.AccessToken;
import ls.repository.model.Product;
import ls.util.CalendarUtils;
import ls.util.DateFormats;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * JRebel time saved by each developer during the last 30 days, one column per team plus the total.
 */
@Service
public class TimeSavedService {
  private final EbeanServer ebeanServer;
  private final AccessTokenRepository tokenRepository;

  public TimeSavedService(final EbeanServer ebeanServer, final AccessTokenRepository tokenRepository) {
    this.ebeanServer = ebeanServer;
    this.tokenRepository = tokenRepository;
  }

  public String getCsvFileName() {
    final String date = DateFormats.formatIsoDate(new Date());
    return String.format("%s-%s-%s.csv", Product.JRebel.getUrlName(), "time-saved-per-dev", date);
  }

  public String getTimeSavedCsv() {
    final List<AccessToken> tokens = tokenRepository.findActiveByProduct(Product.JRebel);
    final String totalTokenId = String.valueOf(tokenRepository.findTotalToken(Product.JRebel).getId());
    final CsvTable table = new CsvTable("Developer", tokens, " (h)");
    final Map<String, Long> totals = new HashMap<String, Long>();

    for (final SqlRow row : queryRows()) {
      final String developer = StringEscapeUtils.escapeCsv(StringUtils.defaultString(row.getString("email")));
      final long seconds = row.getLong("seconds");
      table.addCell(formatHours(seconds), String.valueOf(row.getLong("token_id")), developer);
      final Long total = totals.get(developer);
      totals.put(developer, total == null ? seconds : total + seconds);
    }
    for (final Map.Entry<String, Long> total : totals.entrySet()) {
      table.addCell(formatHours(total.getValue()), totalTokenId, total.getKey());
    }
    return table.toCsv();
  }

  private List<SqlRow> queryRows() {
    return ebeanServer.createSqlQuery(
        "SELECT ru.email, s.token_id, SUM(s.redeploys * s.duration) AS seconds " +
            "  FROM bulk_statistics s " +
            "  JOIN rebel_client rc ON rc.id = s.rebel_id " +
            "  JOIN rebel_user ru ON ru.id = rc.rebel_user_id " +
            " WHERE s.for_date > :minDate " +
            "   AND rc.product = :product " +
            " GROUP BY ru.email, s.token_id")
        .setParameter("minDate", CalendarUtils.addDays(-30).getTime())
        .setParameter("product", Product.JRebel.name())
        .findList();
  }

  private static String formatHours(final long seconds) {
    return String.format(Locale.US, "%.2f", seconds / 3600.0);
  }
}
