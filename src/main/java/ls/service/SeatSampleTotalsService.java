/*
 * For each product that has licenses, writes one total row into seats_sample at untilTime. The
 * row's value is the sum of that product's other tokens' samples at the latest sample time in the
 * window. The MERGE keys on created_at, token_id and interval, so rerunning the same period
 * replaces the total instead of adding a second row. The class-level @Transactional runs each call
 * in a transaction.
 */
package ls.service;

import java.util.Date;

import javax.sql.DataSource;

import licenseserver.repository.AccessTokenRepository;
import licenseserver.repository.LicenseRepository;
import ls.repository.model.AccessToken;
import ls.repository.model.Product;
import ls.util.StopWatches;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SeatSampleTotalsService {

    private static final Logger LOG = LoggerFactory.getLogger(SeatSampleTotalsService.class);

    private final NamedParameterJdbcTemplate jdbcTemplate;
    private final LicenseRepository productRepository;
    private final AccessTokenRepository accessTokenRepository;

    public SeatSampleTotalsService(DataSource dataSource,
                                   LicenseRepository productRepository,
                                   AccessTokenRepository accessTokenRepository) {

        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        this.productRepository = productRepository;
        this.accessTokenRepository = accessTokenRepository;
    }

    public void updateSeatSampleTotals(Date fromTime, Date untilTime) {
        if (fromTime == null) {
            // A null start means no lower bound: the epoch is used, so the window takes in every
            // sample up to untilTime.
            fromTime = new Date(0);
        }

        for (Product product : productRepository.findProductsWithLicenses()) {
            StopWatch timer = StopWatches.start();

            LOG.debug("Creating totalRows for seats_sample for period [sampleRecordTime = {} startTime = {}, endTime = {}]",
                    untilTime, fromTime, untilTime);

            // This lookup must return a token, because its id is read without a null check. The id
            // becomes the row's token_id and is also excluded from the sum.
            AccessToken totalToken = accessTokenRepository.findTotalToken(product);

            // Both bounds are shifted by one day, so the window runs from fromTime plus one day
            // (inclusive) to untilTime plus one day (exclusive). Grouping by created_at and
            // keeping only the newest group picks the sum at the latest sample time, not across
            // the whole window. For example, samples of 3 and 4 at T1 and 2 and 6 at a later T2
            // give 8. The total token is excluded so earlier totals are not counted again, and
            // IFNULL stores 0 when nothing matches. Interval 5 is used both as the filter and as
            // the written value.
            int rowsAffected = jdbcTemplate.update(
                    "MERGE INTO seats_sample (created_at, token_id, value, interval) " +
                    "KEY (created_at, token_id, interval) " +
                    "VALUES(" +
                    "   :untilTime," +
                    "   :totalTokenId," +
                    "   IFNULL(" +
                    "     (SELECT SUM(value)" +
                    "        FROM seats_sample ss" +
                    "        JOIN access_token at ON ss.token_id = at.id" +
                    "       WHERE ss.interval = :interval" +
                    "            AND ss.created_at >= DATEADD('DAY', 1, :fromTime)" +
                    "            AND ss.created_at < DATEADD('DAY', 1, :untilTime)" +
                    "            AND ss.token_id != :totalTokenId" +
                    "            AND at.product = :product" +
                    "        GROUP BY ss.created_at ORDER BY ss.created_at DESC LIMIT 1)," +
                    "      0)," +
                    "   :interval" +
                    " )",
                    new MapSqlParameterSource()
                            .addValue("totalTokenId", totalToken.getId())
                            .addValue("fromTime", fromTime)
                            .addValue("untilTime", untilTime)
                            .addValue("interval", 5)
                            .addValue("product", product.name()));

            LOG.debug("TotalRowsCreatorService completed in {} ms (for charttype seats_sample; rows affected {}).",
                    StopWatches.stop(timer),
                    rowsAffected);
        }
    }
}
