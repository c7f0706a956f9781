/*
 * Periodic cleanup that runs five steps in a fixed order and logs the count each returns. It
 * expires stale online leases one by one through Ebean and LeaseExpirationConsumer. It then marks
 * past-due offline leases and offline leases with no end date as expired, using bulk SQL updates.
 * Finally it asks UserBlockService to remove seat reservations and block pending users.
 */
package ls.jobs;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.SqlUpdate;

import java.util.concurrent.atomic.AtomicInteger;

import licenseserver.repository.LeaseRepository;
import ls.repository.model.Lease;
import ls.util.StopWatches;
import ls.util.UserBlockService;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LeaseExpiratorJob implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(LeaseExpiratorJob.class);

    private final UserBlockService userBlockService;
    private final EbeanServer db;
    /**
     * Package-private rather than private, because LeaseExpirationConsumer calls expireLease
     * through this field.
     */
    final LeaseRepository leaseRepository;

    public LeaseExpiratorJob(UserBlockService userBlockService, EbeanServer db, LeaseRepository leaseRepository) {
        this.userBlockService = userBlockService;
        this.db = db;
        this.leaseRepository = leaseRepository;
    }

    @Override
    public void run() {
        log.debug("Running LeaseExpiratorJob");
        StopWatch w = StopWatches.start();

        // Although the name says count, this step expires each matching lease through
        // LeaseExpirationConsumer and returns how many were expired.
        int expiredCnt       = countExpiredOnlineLeases();
        int offlineExpired   = expireOfflineLeases();
        int errors           = deleteFaultyOfflineLeases();
        int seatsDeactivated = userBlockService.removeSeatReservations();
        int usersBlocked     = userBlockService.blockPendingUsers();

        log.info("LeaseExpiratorJob completed in {} ms;  expired {} online leases, {} offline leases, {} faulty offline leases, {} pending blocked seats deactivated, {} users blocked.",
                    StopWatches.stop(w), expiredCnt, offlineExpired, errors, seatsDeactivated, usersBlocked);
    }

    private int countExpiredOnlineLeases() {
        // An AtomicInteger lets the separate consumer object add to a count that this method then
        // reads and returns.
        final AtomicInteger counter = new AtomicInteger();

        // online leases not updated within the last 61 minutes
        db.find(Lease.class)
          .where()
            .eq("expired", false)
            .eq("offline", false)
            .raw("DATEDIFF('MINUTE', t0.updated_at, NOW()) >= ?", 61)
          .findEach(LeaseExpirationConsumer.create(this, counter));

        return counter.get();
    }

    private int expireOfflineLeases() {
        // An offline lease expires once valid_until is in the past. Rows whose valid_until is NULL
        // never match, because a comparison with NULL is not true; deleteFaultyOfflineLeases picks
        // those up.
        String sql = "UPDATE lease SET expired = true " +
                "  WHERE NOT expired AND offline " +
                "    AND valid_until < NOW() ";

        SqlUpdate update = db.createSqlUpdate(sql);

        // execute returns the number of rows the UPDATE changed, and that number is what the
        // summary log reports.
        return update.execute();
    }

    private int deleteFaultyOfflineLeases() {
        // Despite the method name, offline leases without valid_until are marked expired here, not
        // deleted.
        String sql = "UPDATE lease SET expired = 1 " +
                "  WHERE expired = 0 " +
                "    AND offline = 1 " +
                "    AND valid_until IS NULL";

        SqlUpdate update = db.createSqlUpdate(sql);

        return update.execute();
    }

}
