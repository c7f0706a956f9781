/*
 * Reads aggregate statistics from the redeploys_sample table with raw SQL on the injected
 * EbeanServer. The public rate and count methods differ only in the start date they pass to two
 * private helpers. Each helper sums one column over daily-interval samples whose token matches the
 * given product and belongs to a group flagged as a total token. Both helpers turn a NULL sum,
 * which SQL returns when no row matches, into zero.
 */
package licenseserver.repository;

import com.avaje.ebean.EbeanServer;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import ls.repository.model.Product;

import ls.util.DateFormats;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Repository;

@Repository
public class RedeployRepository {

    private final EbeanServer server;

    public RedeployRepository(EbeanServer server) {
        this.server = server;
    }

    /**
     * MAX over no rows yields SQL NULL, so an empty table gives no timestamp.
     */
    public Date findLatestSampleTime() {
        return server.createSqlQuery("SELECT MAX(created_at) latest FROM redeploys_sample")
                .findUnique().getTimestamp("latest");
    }

    public double getRateLast7Days(Product product) {
        return getRateSince(product, DateUtils.addDays(DateFormats.today(), -7));
    }

    public double getRateLast30Days(Product product) {
        return getRateSince(product, DateUtils.addDays(DateFormats.today(), -30));
    }

    public double getRateLastYear(Product product) {
        return getRateSince(product, DateUtils.addDays(DateFormats.today(), -365));
    }

    public double getRateAllTime(Product product) {
        // new Date(0) is the epoch, so the created_at filter admits every sample.
        return getRateSince(product, new Date(0));
    }

    /**
     * Only rows whose interval column equals Calendar.DATE count, and samples stored with any
     * other interval value are left out. Worked example: a summed value of 7,200,000 becomes
     * 7,200,000 / 3,600,000 = 2.0.
     */
    private double getRateSince(Product product, Date date) {
        Long l = server.createSqlQuery("SELECT SUM(rs.value) AS result " +
                "  FROM redeploys_sample rs " +
                " JOIN access_token at ON at.id = rs.token_id " +
                "  JOIN access_group ag ON ag.id = at.group_id AND ag.is_total_token = true " +
                " WHERE rs.interval = :interval AND rs.created_at >= :startDate " +
                "  AND at.product = :product")
                .setParameter("interval", Calendar.DATE)
                .setParameter("startDate", date)
                .setParameter("product", product)
                .findUnique()
                .getLong("result");
        if (l == null) {
            return 0;
        }
        // the summed value is divided by the number of milliseconds in one hour
        return (double) l / TimeUnit.HOURS.toMillis(1);
    }

    public long getRedeploysLast7Days(Product product) {
        return getRedeploysSince(product, DateUtils.addDays(DateFormats.today(), -7));
    }

    public long getRedeploysAllTime(Product product) {
        return getRedeploysSince(product, new Date(0));
    }

    /**
     * Uses the same joins and filters as getRateSince, but sums the redeploys column and returns
     * the count unscaled.
     */
    private long getRedeploysSince(Product product, Date date) {
        Long l = server.createSqlQuery("SELECT SUM(rs.redeploys) AS result " +
                "  FROM redeploys_sample rs " +
                " JOIN access_token at ON at.id = rs.token_id " +
                "  JOIN access_group ag ON ag.id = at.group_id AND ag.is_total_token = true " +
                " WHERE rs.interval = :interval AND rs.created_at >= :startDate " +
                "   AND at.product = :product")
                .setParameter("interval", Calendar.DATE)
                .setParameter("startDate", date)
                .setParameter("product", product)
                .findUnique()
                .getLong("result");
        if (l == null) {
            return 0;
        }
        return l;
    }
}
