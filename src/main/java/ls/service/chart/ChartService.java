/*
 * Turns chart request forms into ChartQuery objects. It resolves the token ids to loaded tokens
 * and the optional from/to dates to a concrete range truncated to the interval. The builders
 * differ in how they fill that range: the on-screen builder pairs the dates with fourteen days ago
 * and now, the export builder with a year back or the epoch and now, and the single-token builder
 * takes the caller's dates unchanged.
 */
package ls.service.chart;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import licenseserver.repository.AccessTokenRepository;
import ls.repository.model.AccessToken;
import ls.repository.model.Product;
import ls.web.exception.HttpStatusException;
import ls.web.form.ChartParamsForm;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import ls.util.DateFormats;

/**
 * takes the incoming parameters and usually constructs and returns a ChartQuery
 */
@Service
public class ChartService {
  private final AccessTokenRepository tokenRepository;

  public ChartService(AccessTokenRepository tokenRepository) {
    this.tokenRepository = tokenRepository;
  }

  @Nonnull
  ChartQuery buildQuery(final ChartParamsForm form) {
    ChartParams s = new ChartParams(form);
    // Range bounds come from DateFormats.truncate with the interval, the requested date and a
    // second date: fourteen days before now for the start, and now for the end.
    return new ChartQuery(s.ids, loadTokens(s.ids, false), s.from, s.to, s.interval,
        DateFormats.truncate(s.interval, s.from, DateUtils.addDays(new Date(), -14)),
        DateFormats.truncate(s.interval, s.to, new Date()));
  }

  @Nonnull
  ChartQuery buildQueryForAllTokens(final boolean redeploysSeries, final ChartParamsForm form) {
    ChartParams params = new ChartParams(form);

    // Only checked when both dates are given.
    if (params.from!=null && params.to!=null && params.from.after(params.to)) {
      throw badRequest("Invalid query: 'to' date needs to be later than the 'from' date.");
    }

    Date rangeStart, rangeEnd;
    // With no dates at all, the range runs from one year ago to now. Its start is truncated to the
    // interval, for example to the first of the month for a month interval.
    if (params.from==null && params.to==null) {
      rangeEnd = new Date();
      rangeStart = DateUtils.truncate(DateUtils.addYears(rangeEnd, -1), params.interval);
    }
    else {
      // Here the epoch and now are passed alongside the requested dates, one or both of which are
      // present.
      rangeStart = DateFormats.truncate(params.interval, params.from, new Date(0));
      rangeEnd = DateFormats.truncate(params.interval, params.to, new Date());
    }

    return new ChartQuery(params.ids, loadTokens(params.ids, redeploysSeries), params.from, params.to, params.interval, rangeStart, rangeEnd);
  }

  ChartQuery buildSingleTokenQuery(long tokenId, Date from, Date to, int interval) {

    List<Long> ids = Collections.singletonList(tokenId);

    // The given dates serve as both the requested dates and the resolved range; the shown caller
    // truncates them first.
    return new ChartQuery(ids,
        loadTokens(ids, false),
        from, to, interval,
        from, to);
  }

  /**
   * called by several other methods in this file
   */
  private Map<Long, AccessToken> loadTokens(final List<Long> ids, final boolean redeploysSeries) {
    // LinkedHashMap keeps the request order, which decides which token callers see first. Repeated
    // ids collapse to one entry.
    final Map<Long, AccessToken> tokens = new LinkedHashMap<Long, AccessToken>();
    // An empty id list expands to every active JRebel token only when the redeploys flag is set;
    // otherwise it yields an empty map. Ids with no stored token are dropped silently.
    if (ids.isEmpty() && redeploysSeries) {
      for (final AccessToken token : tokenRepository.findActiveByProduct(Product.JRebel)) {
        tokens.put(token.getId(), token);
      }
    }
    else {
      for (final Long id : ids) {
        final AccessToken token = tokenRepository.findById(id);
        if (token != null) {
          tokens.put(id, token);
        }
      }
    }
    return tokens;
  }

  static HttpStatusException badRequest(final String reason) {
    // Always throws; the return type only lets callers write throw badRequest(...).
    throw new HttpStatusException(HttpStatus.BAD_REQUEST, reason);
  }
}
