package ls.jobs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import licenseserver.repository.LicenseRepository;
import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.SeatPoolType;
import ls.service.ServerUrlBuilder;
import ls.support.ActivationManager;
import ls.util.DateFormats;
import ls.util.mail.MailServiceSelector;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Emails the administrators who want license expiration notifications once the latest license of a seat pool
 * is about to expire.
 */
@Component
public class ExpiringLicenseMailerJob implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ExpiringLicenseMailerJob.class);

    /**
     * Example: for a license valid until 31 March, notifications become due on 1 March.
     */
    private static final int NOTIFY_DAYS_BEFORE_EXPIRATION = 30;

    private final MailServiceSelector emailSender;
    private final LicenseRepository licenseRepository;
    private final LicenseServerUserRepository userRepository;
    private final SystemSettingsRepository internalStorage;
    private final ActivationManager activationManager;
    private final ServerUrlBuilder settings;

    public ExpiringLicenseMailerJob(MailServiceSelector emailSender, LicenseRepository licenseRepository,
                                    LicenseServerUserRepository userRepository, SystemSettingsRepository internalStorage,
                                    ActivationManager activationManager, ServerUrlBuilder settings) {
        this.emailSender = emailSender;
        this.licenseRepository = licenseRepository;
        this.userRepository = userRepository;
        this.internalStorage = internalStorage;
        this.activationManager = activationManager;
        this.settings = settings;
    }

    @Override
    public void run() {
        log.debug("Running ExpiringLicenseMailerJob");
        Date now = new Date();
        // Must return a date, never null, since it is compared below without a check.
        Date lastNotification = internalStorage.getLastExpiringLicenseNotification();

        // Recipients are looked up first, so no license queries run when nobody wants the email.
        List<String> recipients = findRecipients();
        if (recipients.isEmpty()) {
            log.debug("Nobody wants license expiration notifications");
            return;
        }

        boolean notified = false;
        for (SeatPoolType type : SeatPoolType.values()) {
            Date validUntil = licenseRepository.findLatestValidUntil(type);
            // A pool with no license or an already expired one gets no email.
            if (validUntil == null || validUntil.before(now)) {
                continue;
            }
            // one notification per expiration: due once the notification period has started, unless sent within it
            Date notifyFrom = DateUtils.addDays(validUntil, -NOTIFY_DAYS_BEFORE_EXPIRATION);
            // With validUntil 31 March, notifyFrom is 1 March. On 10 March a notification stored
            // on 5 March skips the pool, but one from 20 February sends again.
            if (now.before(notifyFrom) || lastNotification.after(notifyFrom)) {
                continue;
            }

            log.info("Will send email about {} license expiring on {} to {} users", type, validUntil, recipients.size());
            String r = emailSender.select().sendExpirationNotification(type, recipients,
                    activationManager.getActivationData().getCompany(), DateFormats.formatLongDate(validUntil),
                    settings.getConfiguredBaseUrl());
            // Only the exact status "SUCCESS" counts as sent.
            if ("SUCCESS".equals(r)) {
                log.info("Successfully sent email about expiring {} license", type);
                notified = true;
            } else {
                log.error("Failed to send email about expiring {} license: {}", type, r);
            }
        }

        // One timestamp covers all pool types. Once any type succeeds, a type that failed in the
        // same run is not retried, because the new timestamp lies inside its period too.
        if (notified) {
            internalStorage.setLastExpiringLicenseNotification(now);
        }
    }

    private List<String> findRecipients() {
        List<String> emails = new ArrayList<>();
        for (LicenseServerUser admin : userRepository.findAdministrators()) {
            // Only administrators who want notifications receive this email.
            if (admin.needsNotifications()) {
                emails.add(admin.getEmail());
            }
        }
        return emails;
    }
}
