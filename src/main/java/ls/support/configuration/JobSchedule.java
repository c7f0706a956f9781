/*
 * Holds one job's initial delay and repeat period, both converted to milliseconds at construction,
 * which is the only unit callers read back.
 */
package ls.support.configuration;

import java.util.concurrent.TimeUnit;

class JobSchedule {
  
  private static final TimeUnit unit = TimeUnit.MILLISECONDS;
  
  private final long initialDelay;
  private final long period;
  
  JobSchedule(long initialDelayValue, TimeUnit initialDelayUnit, long periodValue, TimeUnit periodUnit) {
    // TimeUnit.convert turns 7 DAYS into 604800000 and 20 SECONDS into 20000; a conversion that
    // would overflow is clamped at Long.MAX_VALUE.
    initialDelay = unit.convert(initialDelayValue, initialDelayUnit);
    period = unit.convert(periodValue, periodUnit);
  }
  
  long getInitialDelay() {
    return initialDelay;
  }

  long getPeriod() {
    return period;
  }

  static TimeUnit getUnit() {
    return unit;
  }
}
