/*
 * Decides, after a seat is handed out, whether the seat pool is exhausted or close to it, and
 * sends any resulting mail off the caller's thread. SeatService calls notifyIfExhausted with the
 * pool the seat came from. checkSeatNotification counts active and in-use seats in that pool and
 * picks at most one notification. A NotificationTask then runs on a single background thread. The
 * package-private repository and mail fields are read by NotificationTask when it runs.
 */
package ls.service;

import java.io.Closeable;
import java.util.concurrent.Executors;

import licenseserver.repository.LicenseRepository;
import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.SettingsManager;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.SeatPoolType;
import ls.service.notification.AllSeatsExhaustedNotification;
import ls.service.notification.SeatPoolNotification;
import ls.service.notification.SeatPoolNotificationType;
import ls.service.notification.SeatsExhaustedSoonNotification;
import ls.util.BoundedExecutor;
import ls.util.mail.MailServiceSelector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class NotificationService implements Closeable {

    final static Logger LOG = LoggerFactory.getLogger(NotificationService.class);

    /**
     * The single-thread executor runs submitted tasks one at a time, in submission order. The
     * bound passed in is the number of SeatPoolNotificationType values.
     */
    private final BoundedExecutor executor = new BoundedExecutor(Executors.newSingleThreadExecutor(), SeatPoolNotificationType.values().length);

    final MailServiceSelector mailServiceSelector;
    final SettingsManager configRepository;
    private final LicenseRepository seatPoolRepository;
    final SystemSettingsRepository internalStorageRepository;
    final LicenseServerUserRepository userRepository;

    public NotificationService(MailServiceSelector mailServiceSelector, SettingsManager configRepository, LicenseRepository seatPoolRepository, SystemSettingsRepository internalStorageRepository, LicenseServerUserRepository userRepository) {
        this.mailServiceSelector = mailServiceSelector;
        this.configRepository = configRepository;
        this.seatPoolRepository = seatPoolRepository;
        this.internalStorageRepository = internalStorageRepository;
        this.userRepository = userRepository;
    }

    /**
     * Maps the pool type to its notification subject and runs the check right away, on the
     * caller's thread. Only the sending is deferred.
     */
    public void notifyIfExhausted(SeatPoolType seatPoolType, String licenseServerUrl) {
        triggerNotification(SeatPoolNotificationType.fromSeatPoolType(seatPoolType), licenseServerUrl);
    }

    private SeatPoolNotification checkSeatNotification(SeatPoolNotificationType subject, String licenseServerUrl) {
        int totalSeats = seatPoolRepository.countActiveSeats(subject.seatPoolType);
        int usedSeats = seatPoolRepository.countSeatsInUse(subject.seatPoolType);
        // Free seats are derived from the two repository counts and are not read directly.
        int freeSeats = totalSeats - usedSeats;
        LOG.debug("NotificationSubject {} - TotalSeats {} UsedSeatsCount {} freeSeats {} licenseServerUrl {}",
                subject, totalSeats, usedSeats, freeSeats, licenseServerUrl);

        //return relevant notification
        if (freeSeats == 0) {
            // An exhausted pool takes priority. Pools of ten or fewer seats only warn at exactly
            // one free seat. For larger pools the 90% threshold is truncated: with 25 seats, (int)
            // 22.5 = 22, so 22 used seats (3 free) triggers a warning.
            LOG.debug("No free seats - send SeatExhaustionAllNotification");
            return new AllSeatsExhaustedNotification(subject, licenseServerUrl);
        } else if (totalSeats <= 10) {
            // notify when one seat is free
            if (freeSeats == 1) {
                LOG.debug("One free seat - send SeatExhaustionSoonNotification");
                return new SeatsExhaustedSoonNotification(subject, 1, licenseServerUrl);
            }
        } else if (usedSeats >= (int) (totalSeats * 0.9)) {
            LOG.debug("usedSeatsCount >= 90% of totalSeats  - send SeatExhaustionSoonNotification");
            return new SeatsExhaustedSoonNotification(subject, freeSeats, licenseServerUrl);
        }

        // Null means no notification is needed, for example a 10-seat pool with 3 free, or a
        // 100-seat pool with 89 used.
        return null;
    }

    private void triggerNotification(SeatPoolNotificationType subject, String licenseServerUrl) {
        LOG.debug("Start notification trigger checking for {}", subject.getDescription());
        SeatPoolNotification notification = checkSeatNotification(subject, licenseServerUrl);
        if (notification != null) {
            LOG.debug("Potential notification {} detected for {}, try to send", notification.getClass().getSimpleName(), subject.getDescription());
            // Sending goes through tryExecute on the bounded executor, so this method returns
            // without waiting for mail delivery.
            executor.tryExecute(new NotificationTask(this, notification));
        }
    }

    /**
     * Closing this service closes the executor, which owns the background thread.
     */
    @Override
    public void close() {
        executor.close();
    }
}
