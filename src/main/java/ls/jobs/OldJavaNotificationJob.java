/*
 * Emails admins while the JVM specification version is older than 1.8, at most once per 180 days.
 * run checks the Java version, then the last-sent timestamp in system settings, then the list of
 * admin emails. It sends through the MailService that MailServiceSelector chooses, then records
 * the send time. Each failed check returns early without writing the timestamp.
 */
package ls.jobs;

import java.util.List;
import java.util.concurrent.TimeUnit;

import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.repository.model.InternalStorage;
import ls.service.ServerUrlBuilder;
import ls.util.VersionComparator;
import ls.util.mail.MailService;
import ls.util.mail.MailServiceSelector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OldJavaNotificationJob implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(OldJavaNotificationJob.class);
    private final MailServiceSelector emailSender;
    private final SystemSettingsRepository internalStorage;
    private final LicenseServerUserRepository userRepository;
    private final ServerUrlBuilder serverUrlBuilder;

    public OldJavaNotificationJob(MailServiceSelector emailSender, SystemSettingsRepository internalStorage,
                                  LicenseServerUserRepository userRepository, ServerUrlBuilder serverUrlBuilder) {
        this.emailSender = emailSender;
        this.internalStorage = internalStorage;
        this.userRepository = userRepository;
        this.serverUrlBuilder = serverUrlBuilder;
    }

    @Override
    public void run() {
        // The version check runs first and needs no storage access. A new enough JVM never reads
        // or writes the timestamp.
        if (!isOldJava()) {
            log.debug("Won't run as Java version is new enough ({})", System.getProperty("java.specification.version"));
            return;
        }

        if (!isNotificationDue()) {
            log.debug("Will not send old java notification as enough time hasn't passed");
            return;
        }

        List<String> recipients = userRepository.findAdminEmails();
        // Returning here skips the finally block below, so no timestamp is stored and the next run
        // tries again.
        if (recipients.isEmpty()) {
            log.warn("No admins found - will not send anything");
            return;
        }

        String version = System.getProperty("java.version");

        log.info("Will send email about old java version {} to {} users", version, recipients.size());

        try {
            String r = emailSender.select().sendOldJavaNotification(recipients, version, this.serverUrlBuilder.getConfiguredBaseUrl());
            // The mail call reports its outcome as a status string; anything other than
            // STATUS_SUCCESS is logged as a failure.
            if (MailService.STATUS_SUCCESS.equals(r)) {
                log.info("Successfully sent email about old Java version");
            } else {
                log.error("Failed to send email about old Java version: {}", r);
            }
        } finally {
            // The timestamp is written after success, after a failure status, and when sending
            // throws; the exception still propagates afterwards. Either way the next attempt waits
            // another 180 days.
            internalStorage.putLong(InternalStorage.Key.LAST_NOTIFICATION_TIMESTAMP_OLD_JAVA, System.currentTimeMillis());
        }
    }

    /**
     * Returns whether notification is due based on whether more than 180 days have passed since the last notification.
     * @return is notification due
     */
    boolean isNotificationDue() {
        final Long lastNotified = internalStorage.getLong(InternalStorage.Key.LAST_NOTIFICATION_TIMESTAMP_OLD_JAVA);
        // A null value means no notification was ever recorded, so one is due. Otherwise the gap
        // must exceed 180 days strictly: a send on day 0 is due again on day 181, not day 180.
        return lastNotified == null || (lastNotified + TimeUnit.DAYS.toMillis(180) < System.currentTimeMillis());
    }

    public boolean isOldJava() {
        // A negative comparison result means the running specification version sorts below "1.8",
        // as "1.7" would.
        return VersionComparator.getInstance().compareVersions(javaSpecVersion(), "1.8") < 0;
    }

    private String javaSpecVersion() {
        // If the property is missing, "999" compares as newer than 1.8, so the notification is
        // skipped.
        return System.getProperty("java.specification.version", "999");
    }
}
