/*
 * Finds reservations that are still active, belong to active users and were last updated more than
 * 28 days ago. For each one it records a forget event for the user and marks the reservation
 * inactive, then saves all of them in one batch and logs the run time. The license check is
 * exposed separately through isLicenseValid and run does not consult it.
 */
package ls.jobs;

import com.avaje.ebean.EbeanServer;

import java.util.Date;
import java.util.List;

import licenseserver.repository.EventRepository;
import licenseserver.repository.SeatReservationRepository;
import ls.repository.model.EventType;
import ls.repository.model.SeatReservation;
import ls.util.StopWatches;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Deactivates seat reservations of active users that have not been updated for 28 days.
 */
@Component
public class SeatReservationDeactivatorJob implements Runnable {

    /**
     * Package-visible so that LicenseKeyValidator can log through the same logger.
     */
    static final Logger logger = LoggerFactory.getLogger(SeatReservationDeactivatorJob.class);

    private static final int INACTIVE_DAYS = 28;

    private static final String EXPECTED_KEY_HASH = "6030ec352526156322aefb42721edb10b7c433cdf05248556e0ca0f959770608";

    private final EventRepository eventLog;

    private final EbeanServer ebeanServer;

    private final SeatReservationRepository seatReservationRepository;

    private final LicenseKeyValidator licenseKeyValidator;

    public SeatReservationDeactivatorJob(final EventRepository eventLog, final EbeanServer ebeanServer,
            final SeatReservationRepository seatReservationRepository, final LicenseKeyValidator aLicenseKeyValidator) {
        this.eventLog = eventLog;
        this.ebeanServer = ebeanServer;
        this.seatReservationRepository = seatReservationRepository;
        this.licenseKeyValidator = aLicenseKeyValidator;
    }

    /**
     * Delegates to the injected validator, so a result the validator has already cached is
     * returned as is.
     */
    public boolean isLicenseValid() {
        return licenseKeyValidator.isKeyValid();
    }

    @Override
    public void run() {
        logger.info("Running SeatReservationDeactivatorJob");
        StopWatch watch = StopWatches.start();
        deactivateInactiveReservations();
        logger.info("SeatReservationDeactivatorJob completed in {} ms", StopWatches.stop(watch));
    }

    private void deactivateInactiveReservations() {
        // Cutoff date: a run at noon on 29 March gives noon on 1 March, and only reservations
        // updated strictly before that are picked.
        Date sinceDate = DateUtils.addDays(new Date(), -INACTIVE_DAYS);

        // "t0" is Ebean's alias for the root table, the reservation itself, and all three
        // conditions are ANDed.
        List<SeatReservation> staleReservations = ebeanServer.find(SeatReservation.class).where()
                .eq("rebelClient.rebelUser.active", true).eq("t0.is_active", true)
                .lt("t0.updated_at", sinceDate).findList();

        for (SeatReservation res : staleReservations) {
            logger.info("Cleaned up the lease of {}", res.getRebelClient());
            // The event is logged before the reservation is deactivated, with null passed as the
            // second argument.
            eventLog.recordEvent(EventType.REBEL_USER_FORGET, null, res.getRebelUser());
            res.setActive(false);
        }

        // Saved once after the loop; with an empty list nothing changes and the log reports 0.
        seatReservationRepository.saveAll(staleReservations);
        logger.info("Freed {} licenses by deactivating old SeatReservations", staleReservations.size());
    }
}
