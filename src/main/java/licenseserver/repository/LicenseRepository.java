/*
 * Answers seat, license and id questions from stored License rows, and saves or deletes them. Most
 * counts load the matching rows, keep in memory those whose isActive() is true, and add up their
 * seats. A product's figures are sums over every pool returned by SeatPoolType.containingPools.
 * Seats in use come from the reservation repository, and free seats are total minus used, floored
 * at zero. Deleting a license makes the seat releaser run once per pool with the pool's remaining
 * active seat count, and every public method runs in a Spring transaction because of the class
 * annotation.
 */
package licenseserver.repository;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.Query;
import com.avaje.ebean.SqlRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ls.repository.model.License;
import ls.repository.model.Product;
import ls.repository.model.SeatPoolType;
import ls.service.SeatPoolReleaser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class LicenseRepository {

    private static final Logger log = LoggerFactory.getLogger(LicenseRepository.class);
    /**
     * Shared ascending upload-time order; findOrderId reverses it to scan the newest licenses
     * first.
     */
    private static final Comparator<License> uploadedAtComparator = UploadedAtComparator.instance();

    private final EbeanServer ebeanServer;
    private final SeatPoolReleaser seatReservationCleaner;
    private final SystemSettingsRepository systemSettingsRepository;
    private final SeatReservationRepository seatReservationRepository;

    public LicenseRepository(
            EbeanServer ebeanServer,
            SeatPoolReleaser seatReservationCleaner,
            SystemSettingsRepository systemSettingsRepository,
            SeatReservationRepository seatReservationRepository)
    {
        this.ebeanServer = ebeanServer;
        this.seatReservationCleaner = seatReservationCleaner;
        this.systemSettingsRepository = systemSettingsRepository;
        this.seatReservationRepository = seatReservationRepository;
    }

    public void deleteLicense(License license) {

        log.info("Deleting license {}.", license.getUid());
        ebeanServer.delete(license);
        // Runs after the delete, so the recomputed per-pool seat counts no longer include this
        // license's seats.
        deactivateSurplusReservations();
    }

    public void deactivateSurplusReservations() {

        // For each pool, hands the releaser the pool's current active seat count; the releaser
        // returns how many reservations it released, and the total over all pools is logged.
        int releasedCount = 0;
        for (SeatPoolType poolId : SeatPoolType.values()) {

            int activeSeats = countActiveSeats(poolId);
            releasedCount += seatReservationCleaner.releaseSeats(poolId, activeSeats);
        }
        log.warn("Deactivated {} surplus SeatReservations.", releasedCount);
    }

    public void saveLicense(License license) {

        log.info("Saving license {}.", license.getUid());
        // Marks the license's pool as having an upload before the row itself is saved.
        systemSettingsRepository.markLicenseUploaded(license.getSeatPoolType());
        ebeanServer.save(license);
    }

    public int countEvaluationSeats(SeatPoolType seatPoolType) {

        // Matches rows whose type column is the text evaluation, then counts only active ones;
        // active licenses of 5 and 3 seats plus an inactive one of 10 give 8.
        List<License> licenses = licenseQuery().where().eq("seatPoolType", seatPoolType)
                .eq("type", "evaluation")
                .findList();
        licenses = filterActive(licenses);
        return sumSeats(licenses);
    }

    /**
     * Returns the biggest number of active seats in any single seat pool.
     *
     * @return max number of active seats.
     */
    public int maxSeatsAcrossPools() {

        // Starts at zero, so when no pool has active seats the result is 0.
        int maxSeats = 0;
        for (SeatPoolType poolId : SeatPoolType.values()) {
            maxSeats = Math.max(maxSeats, countActiveSeats(poolId));
        }
        return maxSeats;
    }

    public int countActiveSeats(@Nonnull SeatPoolType seatPoolType) {

        // Counts active licenses of the pool whether they are evaluation or not; 0 when the pool
        // has none.
        List<License> licenses = licenseQuery().where().eq("seatPoolType", seatPoolType).findList();
        licenses = filterActive(licenses);
        int sum = sumSeats(licenses);
        return sum;
    }

    public int countSeatsForProduct(@Nonnull Product product) {

        int sum = 0;
        // Adds countActiveSeats for each pool containing the product; two such pools with 10 and 5
        // active seats give 15.
        for (SeatPoolType seatPoolType : SeatPoolType.containingPools(product)) {

            sum += countActiveSeats(seatPoolType);
        }
        return sum;
    }

    public int countAllSeats(@Nonnull SeatPoolType seatPoolType) {

        // Uses the epoch as the lower bound, so every non-evaluation license whose validFrom is at
        // or after it qualifies.
        return countSeatsValidFrom(seatPoolType, new Date(0));
    }

    public int countSeatsValidFrom(@Nonnull SeatPoolType seatPoolType, Date date) {

        // Unlike countActiveSeats, this filters on the boolean evaluation flag and on validFrom
        // being at or after the given date before the active check.
        List<License> licenses = licenseQuery()
                .where().eq("seatPoolType", seatPoolType)
                .eq("evaluation", false)
                .ge("validFrom", date)
                .findList();

        licenses = filterActive(licenses);
        int sum = sumSeats(licenses);
        return sum;
    }

    @Nonnull
    private List<License> filterActive(@Nonnull List<License> licenses) {

        // Builds a new list, leaving the input list unchanged.
        List<License> activeLicenses = new ArrayList<>();
        for (License license : licenses) {
            if (license.isActive()) {
                activeLicenses.add(license);
            }
        }
        return activeLicenses;
    }

    private int sumSeats(@Nonnull List<License> licenses) {

        // An empty list gives 0.
        int sum = 0;
        for (License license : licenses) {
            sum += license.getSeats();
        }
        return sum;
    }

    /**
     * Number of seats in use for product, summed over all pools containing it.
     */
    public int countActiveSeatsForProduct(@Nonnull Product product) {

        int sum = 0;
        // Unlike countSeatsForProduct, this sums reservations in use per pool rather than licensed
        // seats.
        for (SeatPoolType poolID : SeatPoolType.containingPools(product)) {

            sum += countSeatsInUse(poolID);
        }
        return sum;
    }

    public int getFreeSeatsForProduct(@Nonnull Product p) {

        int total = countSeatsForProduct(p);
        int active = countActiveSeatsForProduct(p);

        log.debug("getFreeSeatsCount prod {} total {} active {}", p, total, active);

        // Floors at zero: 10 licensed seats with 12 in use gives 0, not -2.
        return Math.max(0, total - active);
    }

    public int countSeatsInUse(@Nonnull SeatPoolType seatPoolType) {

        // Delegates to the reservation repository's count of active users for the pool.
        return seatReservationRepository.countActiveUsers(seatPoolType);
    }

    public int getFreeSeats(@Nonnull SeatPoolType seatPoolType) {

        int total = countActiveSeats(seatPoolType);
        int active = countSeatsInUse(seatPoolType);

        log.debug("getFreeSeatsCount poolType {} total {} active {}", seatPoolType, total, active);

        // Same floor as the product variant but for one pool: 8 active seats with 3 in use gives
        // 5.
        return Math.max(0, total - active);
    }

    @Nonnull
    public List<Product> findProductsWithLicenses() {

        // Reads distinct pool names straight from the license table; each must match a
        // SeatPoolType constant, or valueOf throws IllegalArgumentException.
        final String query = "SELECT DISTINCT seat_pool_type FROM license";

        List<SqlRow> sqlRows = ebeanServer.createSqlQuery(query).findList();
        List<Product> productList = new ArrayList<>();
        for (SqlRow row : sqlRows) {
            for (Product p : SeatPoolType.valueOf(row.getString("seat_pool_type")).getProducts()) {
                // Pools can share products, so only the first occurrence of each product is kept.
                if (!productList.contains(p)) {
                    productList.add(p);
                }
            }
        }
        // The result is ordered by product name whatever order the rows came in.
        Collections.sort(productList, ProductNameComparator.instance());
        return productList;
    }

    @Nullable
    public String findAnyOrderId() {

        // A null product disables the product filter, so any active license may supply the order
        // id.
        return findOrderId(null);
    }

    @Nullable
    public Date findLatestValidUntil(@Nonnull SeatPoolType poolId) {

        // Orders by validUntil descending and keeps one row, giving the latest expiry even if that
        // license is no longer active; null when the pool has no licenses.
        License license = licenseQuery().where().eq("seatPoolType", poolId)
                .order().desc("validUntil").setMaxRows(1).findUnique();
        if (license == null) {
            return null;
        }
        return license.getValidUntil();
    }

    @Nullable
    public License findLatestActiveLicense(@Nonnull Product p) {

        // Loads licenses of every pool containing the product, latest validUntil first, and
        // returns the first active one, so an active license wins over a later-ending inactive
        // one.
        List<License> licenses = licenseQuery().where().in("seatPoolType", SeatPoolType.containingPools(p))
                .order().desc("validUntil").findList();
        for (License license : licenses) {
            if (license.isActive()) {
                return license;
            }
        }
        return null;
    }

    /**
     * Find orderId from most recently uploaded active license.
     * Returns null if no active license has an orderId.
     */
    @Nullable
    public String findOrderId(@Nullable Product product) {

        List<License> licenses = findActiveLicenses(product);
        // Newest upload first, so the first non-null orderId found belongs to the most recently
        // uploaded active license that has one.
        Collections.sort(licenses, Collections.reverseOrder(uploadedAtComparator));
        for (License license : licenses) {
            String orderId = license.getOrderId();
            if (orderId != null) {
                return orderId;
            }
        }
        return null;
    }

    /**
     * Collects ids from active licenses. Duplicate ids are removed. The result is sorted.
     */
    @Nonnull
    public List<String> getZeroIds() {

        // A null product means ids from active licenses in every pool.
        return getZeroIdsForProduct(null);
    }

    /**
     * Collects ids from active licenses. Duplicate ids are removed. The result is sorted.
     */
    @Nonnull
    public List<String> getAccountIds() {

        return getAccountIdsForProduct(null);
    }

    /**
     * Collects ids from active licenses. Duplicate ids are removed. The result is sorted.
     */
    @Nonnull
    public List<String> getZeroIdsForProduct(@Nullable Product product) {

        return collectIds(product, ZeroIdExtractor.instance());
    }

    private List<String> collectIds(@Nullable Product product, LicenseStringExtractor extractor) {

        // The HashSet drops duplicates and null values are skipped; the set is then copied and
        // sorted in natural String order, so values b, a, b give [a, b].
        Set<String> result = new HashSet<>();
        List<License> licenses = findActiveLicenses(product);
        for (License license : licenses) {
            String value = extractor.extractValue(license);
            if (value != null) {
                result.add(value);
            }
        }
        List<String> sorted = new ArrayList<>(result);
        Collections.sort(sorted);
        return sorted;
    }

    /**
     * Collects ids from active licenses. Duplicate ids are removed. The result is sorted.
     */
    @Nonnull
    public List<String> getAccountIdsForProduct(@Nullable Product product) {

        return collectIds(product, AccountIdExtractor.instance());
    }

    private List<License> findActiveLicenses(@Nullable Product product) {

        // Loads every license row and filters in memory: inactive licenses are skipped, and with a
        // non-null product only licenses whose pool lists that product are kept.
        List<License> result = new ArrayList<>();
        for (License license : findAllLicenses()) {
            if (!license.isActive()) {
                continue;
            }
            if (product != null) {
                if (!license.getSeatPoolType().getProducts().contains(product)) {
                    continue;
                }
            }
            result.add(license);
        }
        return result;
    }

    @Nonnull
    public List<License> findAllLicenses() {

        List<License> licenses = licenseQuery().findList();
        log.debug("Got {} licenses: {}", licenses.size(), licenses);
        return licenses;
    }

    public boolean hasActiveSeats(@Nonnull Product product) {

        // Stops at the first containing pool with a positive active seat count.
        for (SeatPoolType seatPoolType : SeatPoolType.containingPools(product)) {

            if (countActiveSeats(seatPoolType) > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasLicense(@Nonnull SeatPoolType seatPoolType) {

        // Only checks whether any row exists, so inactive licenses count too.
        return licenseQuery().where().eq("seatPoolType", seatPoolType).setMaxRows(1).findCount() != 0;
    }

    public List<License> findRebelSuiteLicenses() {

        // Returns licenses of one fixed pool whose optimized flag is still false, in ascending id
        // order.
        return licenseQuery().where().eq("seatPoolType", SeatPoolType.RebelSuite)
                .eq("rebelSuiteOptimized", false)
                .order().asc("id")
                .findList();
    }

    public boolean isEvaluationOnly(SeatPoolType type) {

        // True only when an active evaluation license exists and no active non-evaluation one
        // does; a pool with both, or with neither, gives false.
        boolean evaluation = hasActiveLicense(type, true);
        boolean real = hasActiveLicense(type, false);
        return evaluation && !real;
    }

    private boolean hasActiveLicense(SeatPoolType type, boolean isEvaluation) {

        List<License> licenses = licenseQuery().where().eq("seatPoolType", type)
                .eq("evaluation", isEvaluation)
                .order().desc("validUntil").findList();
        for (License license : licenses) {
            if (license.isActive()) {
                return true;
            }
        }
        return false;
    }

    public boolean isUidTaken(License license) {

        // Matches on uid alone, so it is also true when the only match is this same license
        // already stored.
        return licenseQuery().where().eq("uid", license.getUid()).findCount() > 0;
    }

    private Query<License> licenseQuery() {
        return ebeanServer.find(License.class);
    }

    public License findLicense(Long id) {

        // Null when no license has this id.
        return licenseQuery().where().idEq(id).findUnique();
    }
}
