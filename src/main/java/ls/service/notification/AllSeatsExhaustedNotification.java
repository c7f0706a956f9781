/*
 * Notification sent when a seat pool has no seats left; it stores its last send time under the
 * pool's all-exhausted key and repeats at most once every 14 days.
 */
package ls.service.notification;

import java.util.List;

import licenseserver.repository.SystemSettingsRepository;
import ls.util.mail.MailServiceSelector;

public final class AllSeatsExhaustedNotification extends SeatPoolNotification
{
  public AllSeatsExhaustedNotification(SeatPoolNotificationType notificationType, String message) {
    super(notificationType, message);
  }
  
  @Override
  protected void markNotified(SystemSettingsRepository config)
  {
    // Read back by lastNotifiedTimestamp, so the 14-day wait checked by shouldNotify starts from
    // this call.
    config.putLong(this.notificationType.lastNotifiedAllKey, System.currentTimeMillis());
  }
  
  @Override
  protected String sendMessage(MailServiceSelector mailServiceSelector, List<String> emails)
  {
    return mailServiceSelector.select().sendAllSeatsExhaustedNotification(this.notificationType, emails, this.message);
  }
  
  @Override
  protected Long lastNotifiedTimestamp(SystemSettingsRepository config)
  {
    return config.getLong(this.notificationType.lastNotifiedAllKey);
  }
  
  @Override
  protected int intervalDays()
  {
    // The 14-day interval, shorter than the 30 days used for the exhausted-soon warning.
    return ALL_SEATS_INTERVAL_DAYS;
  }
}
