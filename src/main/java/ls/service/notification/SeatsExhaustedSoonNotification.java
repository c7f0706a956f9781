/*
 * Notification warning that a seat pool is running low; it passes the seat count to the mail
 * service and sends at most once every 30 days, tracked under the pool's exhausted-soon key.
 */
package ls.service.notification;

import java.util.List;

import licenseserver.repository.SystemSettingsRepository;
import ls.util.mail.MailServiceSelector;

public final class SeatsExhaustedSoonNotification extends SeatPoolNotification
{
  /**
   * Passed unchanged to the mail service; this class does not check its value.
   */
  private final int seatCount;
  
  public SeatsExhaustedSoonNotification(SeatPoolNotificationType notificationType, int seatCount, String message) {
    super(notificationType, message);
    this.seatCount = seatCount;
  }
  
  @Override
  protected void markNotified(SystemSettingsRepository config)
  {
    // Uses the exhausted-soon key, which is separate from the all-exhausted key, so sending one
    // kind does not delay the other.
    config.putLong(this.notificationType.lastNotifiedSoonKey, System.currentTimeMillis());
  }
  
  @Override
  protected String sendMessage(MailServiceSelector mailServiceSelector, List<String> emails)
  {
    return mailServiceSelector.select().sendSeatsExhaustedSoonNotification(this.notificationType, this.seatCount, emails, this.message);
  }
  
  @Override
  protected Long lastNotifiedTimestamp(SystemSettingsRepository config)
  {
    return config.getLong(this.notificationType.lastNotifiedSoonKey);
  }
  
  @Override
  protected int intervalDays()
  {
    return SOON_INTERVAL_DAYS;
  }
}
