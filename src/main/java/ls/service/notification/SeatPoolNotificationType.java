/*
 * Pairs each seat pool type with the two storage keys that hold the last send time of its
 * all-exhausted and exhausted-soon notifications, so each pool throttles the two kinds separately.
 */
package ls.service.notification;

import ls.repository.model.InternalStorage;
import ls.repository.model.SeatPoolType;

public enum SeatPoolNotificationType
{
  JRebelManaged(SeatPoolType.JRebel, InternalStorage.Key.LAST_NOTIFICATION_TIMESTAMP_ALL_SEATS_EXHAUSTED_JREBEL, InternalStorage.Key.LAST_NOTIFICATION_TIMESTAMP_SEATS_EXHAUSTED_SOON_JREBEL), 
  XRebel(SeatPoolType.XRebel, InternalStorage.Key.LAST_NOTIFICATION_TIMESTAMP_ALL_SEATS_EXHAUSTED_XREBEL, InternalStorage.Key.LAST_NOTIFICATION_TIMESTAMP_SEATS_EXHAUSTED_SOON_XREBEL), 
  JRebelForAndroid(SeatPoolType.JRebelForAndroid, InternalStorage.Key.LAST_NOTIFICATION_TIMESTAMP_ALL_SEATS_EXHAUSTED_JREBEL_ANDROID, InternalStorage.Key.LAST_NOTIFICATION_TIMESTAMP_SEATS_EXHAUSTED_SOON_JREBEL_ANDROID), 
  RebelSuite(SeatPoolType.RebelSuite, InternalStorage.Key.LAST_NOTIFICATION_TIMESTAMP_ALL_SEATS_EXHAUSTED_REBELSUIT, InternalStorage.Key.LAST_NOTIFICATION_TIMESTAMP_SEATS_EXHAUSTED_SOON_REBELSUIT);
  
  public final SeatPoolType seatPoolType;
  public final InternalStorage.Key lastNotifiedAllKey;
  public final InternalStorage.Key lastNotifiedSoonKey;
  
  private SeatPoolNotificationType(SeatPoolType seatPoolType, InternalStorage.Key lastNotifiedAllKey, InternalStorage.Key lastNotifiedSoonKey)
  {
    this.seatPoolType = seatPoolType;
    this.lastNotifiedAllKey = lastNotifiedAllKey;
    this.lastNotifiedSoonKey = lastNotifiedSoonKey;
  }
  
  public static SeatPoolNotificationType fromSeatPoolType(SeatPoolType seatPoolType)
  {
    // Constant names match the pool type names except for one, so lookup by name would fail for
    // it; a pool type with no case here reaches the exception, and a null argument throws
    // NullPointerException from the switch.
    switch (seatPoolType) {
    case XRebel: 
      return XRebel;
    case JRebel: 
      return JRebelManaged;
    case JRebelForAndroid: 
      return JRebelForAndroid;
    case RebelSuite: 
      return RebelSuite;
    }
    throw new IllegalArgumentException("Unexpected seatPoolType " + seatPoolType);
  }
  

  public String getDescription()
  {
    // Delegates to the pool type, so log lines show the pool's own description.
    return this.seatPoolType.getDescription();
  }
}
