/*
 * Base for seat-pool mail notifications, built as a template: sendNotification gathers the admin
 * addresses, lets the subclass send the mail, and records the send time only when the mail service
 * reports success. shouldNotify lets a caller throttle sends by comparing the subclass's stored
 * timestamp with its interval in days. Subclasses supply the storage key, the mail call and the
 * interval.
 */
package ls.service.notification;

import java.util.Date;
import java.util.List;

import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.SystemSettingsRepository;
import ls.util.mail.MailService;
import ls.util.mail.MailServiceSelector;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SeatPoolNotification
{
  private static final Logger LOG = LoggerFactory.getLogger(SeatPoolNotification.class);
  final SeatPoolNotificationType notificationType;
  static final int ALL_SEATS_INTERVAL_DAYS = 14;
  static final int SOON_INTERVAL_DAYS = 30;
  final String message;
  
  SeatPoolNotification(SeatPoolNotificationType notificationType, String message)
  {
    this.notificationType = notificationType;
    this.message = message;
  }
  
  public void sendNotification(MailServiceSelector mailServiceSelector, SystemSettingsRepository config, LicenseServerUserRepository userRepository) {
    List<String> emails = userRepository.findAdminEmails();
    String result = sendMessage(mailServiceSelector, emails);
    // A failed send leaves the stored timestamp unchanged, so shouldNotify stays true and a later
    // check retries.
    if (MailService.STATUS_SUCCESS.equals(result)) {
      markNotified(config);
      LOG.info("Successfully sent {} for seatPoolType {} to admins {}",
        getClass().getSimpleName(), this.notificationType.seatPoolType, emails);
    } else {
      LOG.warn("Error sending {} for poolType {} to LS admin: {}",
        getClass().getSimpleName(), this.notificationType.seatPoolType, result);
    }
  }
  
  public boolean shouldNotify(SystemSettingsRepository config)
  {
    Date lastNotifiedDate = lastNotifiedDate(config);
    if ((LOG.isDebugEnabled()) && (lastNotifiedDate != null)) {
      LOG.debug("Last notification ({}) sent at {}", this.notificationType.getDescription(), lastNotifiedDate);
    }
    // Example: last sent at noon on day 0 with a 14-day interval gives true only after noon on day
    // 14; a missing timestamp counts as never sent, so the result is true.
    return (lastNotifiedDate == null) || (new Date().after(DateUtils.addDays(lastNotifiedDate, intervalDays())));
  }
  
  private Date lastNotifiedDate(SystemSettingsRepository config) {
    Long notifiedTs;
    try { notifiedTs = lastNotifiedTimestamp(config);
    } catch (Exception e) {
      LOG.error("Unable to check last notification timestamp", e);
      // if the timestamp can't be read, act as if a notification was just sent
      notifiedTs = System.currentTimeMillis();
    }
    
    // A null stored value gives null, which shouldNotify reads as never notified.
    return notifiedTs != null ? new Date(notifiedTs) : null;
  }
  
  protected abstract void markNotified(SystemSettingsRepository config);
  
  protected abstract String sendMessage(MailServiceSelector mailServiceSelector, List<String> emails);
  
  protected abstract Long lastNotifiedTimestamp(SystemSettingsRepository config);
  
  protected abstract int intervalDays();
}
