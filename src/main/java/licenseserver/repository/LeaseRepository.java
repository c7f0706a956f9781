/*
 * Queries and updates leases, filtered by rebel client, access token and the token's product, and
 * counted as active while their expired flag is false. Most reads go through Ebean, while
 * touchLease writes the timestamp with plain JDBC and then refreshes the entity. Lookups that
 * expect a single active lease fall back to the newest one when several exist. Expiring sets the
 * flag and timestamp and saves instead of deleting.
 */
package licenseserver.repository;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.Query;
import com.avaje.ebean.SqlRow;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.persistence.PersistenceException;

import ls.entity.reporting.DetectedUniquenessConstraintViolation;
import ls.repository.model.Lease;
import ls.repository.model.Product;
import ls.repository.model.RebelUser;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

import ls.util.DateFormats;

@Repository
public class LeaseRepository {

    private static final Logger logger = LoggerFactory.getLogger(LeaseRepository.class);

    private final EbeanServer ebeanServer;
    private final NamedParameterJdbcTemplate jdbcTemplate;

    public LeaseRepository(EbeanServer ebeanServer, NamedParameterJdbcTemplate jdbcTemplate) {
        this.ebeanServer = ebeanServer;
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Every unexpired lease, across all clients and products.
     */
    public List<Lease> findActive() {
        return query()
                .where()
                .eq("expired", false)
                .findList();
    }

    /**
     * Returns null when the lease is missing, expired, or belongs to another client.
     */
    public Lease findUniqueActiveByIdAndRebel(long leaseId, long rebelId) {
        return query()
                .where()
                .eq("id", leaseId)
                .eq("t0.rebel_id", rebelId)
                .eq("expired", false)
                .findUnique();
    }

    public List<Lease> findActiveByRebel(long rebelId) {
        return query()
                .where()
                .eq("t0.rebel_id", rebelId)
                .eq("expired", false)
                .findList();
    }

    /**
     * findUnique throws PersistenceException when more than one row matches. The handler logs,
     * records the violation through DetectedUniquenessConstraintViolation.LEASE, and reruns the
     * query keeping only the newest lease by created_at.
     */
    public Lease findUniqueActiveByRebel(long rebelId) {
        try {
            return query()
                    .where()
                    .eq("rebel.id", rebelId)
                    .eq("expired", false)
                    .findUnique();

        } catch (PersistenceException e) {
            logger.warn("WARNING! Lease#findUniqueActiveByRebel(rebelId={}) did find a non-unique answer!! {}", rebelId, e.getMessage());
            DetectedUniquenessConstraintViolation.LEASE.set();
            return query()
                    .where()
                    .eq("rebel.id", rebelId)
                    .eq("expired", false)
                    .setOrderBy("created_at desc")
                    .setMaxRows(1)
                    .findUnique();
        }
    }

    /**
     * Same fallback as findUniqueActiveByRebel, narrowed to one access token.
     */
    public Lease findUniqueActiveByRebelClientAndAccessToken(long rebelId, long accessTokenId) {
        try {
            return query()
                    .where()
                    .eq("rebel.id", rebelId)
                    .eq("token.id", accessTokenId)
                    .eq("expired", false)
                    .findUnique();

        } catch (PersistenceException e) {
            logger.warn("WARNING! Lease#findUniqueActiveByRebelClientAndAccessToken(rebelId={}) did find a non-unique answer!!", rebelId);
            DetectedUniquenessConstraintViolation.LEASE.set();

            return query()
                    .where()
                    .eq("rebel.id", rebelId)
                    .eq("token.id", accessTokenId)
                    .eq("expired", false)
                    .setOrderBy("created_at desc")
                    .setMaxRows(1)
                    .findUnique();
        }
    }

    private Query<Lease> query() {
        return ebeanServer.find(Lease.class);
    }

    /**
     * Counts active leases, online and offline, whose token belongs to the product.
     */
    public int countActiveByProduct(@Nonnull Product product) {
        return query().where()
                .eq("expired", false)
                .eq("token.product", product)
                .findCount();
    }

    public int countActiveOfflineByProduct(Product product) {
        return query().where()
                .eq("expired", false)
                .eq("offline", true)
                .eq("token.product", product)
                .findCount();
    }

    public int countDistinctRebelUsersLastWeek(@Nonnull Product product) {
        return countDistinctRebelUsers(product, 7);
    }

    public int countDistinctRebelUsersLastMonth(@Nonnull Product product) {
        return countDistinctRebelUsers(product, 30);
    }

    /**
     * Counts distinct users behind client leases updated on or after DateFormats.today() minus
     * daysBefore days; with 7 the window starts a week before today's date. A null aggregate
     * becomes 0.
     */
    private int countDistinctRebelUsers(@Nonnull Product product, int daysBefore) {
        Date today = DateFormats.today();
        SqlRow row = ebeanServer.createSqlQuery(
                        "SELECT COUNT(DISTINCT(rc.rebel_user_id)) AS result " +
                                "  FROM lease l " +
                                "  JOIN rebel_client rc ON l.rebel_id = rc.id " +
                                " WHERE updated_at >= :startDate AND rc.product = :product "
                ).setParameter("startDate", DateUtils.addDays(today, -1 * daysBefore)).setParameter("product", product)
                .findUnique();
        Integer result = row.getInteger("result");
        return result == null ? 0 : result;
    }

    /**
     * Expires only online leases, so the user's active offline leases stay in place. Each one is
     * saved and logged separately through expireLease.
     */
    public void expireLeasesOf(@Nonnull RebelUser rebelUser) {
        List<Lease> obsoletedLeases = query()
                .where()
                .eq("rebel.rebelUser.id", rebelUser.getId())
                .eq("expired", false)
                .eq("offline", false)
                .findList();

        for (Lease oldLease : obsoletedLeases) {
            expireLease(oldLease);
        }
    }

    /**
     * True when the user has at least one unexpired offline lease.
     */
    public boolean hasActiveOfflineLease(@Nonnull RebelUser rebelUser) {
        return query()
                .where()
                .eq("rebel.rebelUser.id", rebelUser.getId())
                .eq("expired", false)
                .eq("offline", true)
                .findCount() > 0;
    }

    /**
     * The SQL touches only a non-expired lease, so an expired one is left unchanged. The refresh
     * afterwards is needed because the JDBC update bypasses Ebean, and without it the object would
     * keep its old updated_at.
     */
    public void touchLease(Lease lease) {
        jdbcTemplate.update(
                "UPDATE lease SET updated_at = :updatedAt WHERE expired = false AND id = :leaseId",
                new MapSqlParameterSource()
                        .addValue("updatedAt", new Date())
                        .addValue("leaseId", lease.getId())
        );
        ebeanServer.refresh(lease);
    }

    public void save(Lease lease) {
        ebeanServer.save(lease);
    }

    /**
     * Keeps the row and marks it expired, stamping updated_at with the current time, so it drops
     * out of every expired = false query here.
     */
    public void expireLease(Lease lease) {
        lease.setExpired(true);
        lease.setUpdatedAt(Calendar.getInstance());
        save(lease);
        logger.info("Expired a lease (id = {})", lease.getId());
    }
}
