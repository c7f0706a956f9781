package ls.util;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Simple static helper methods for working with {@link StopWatch}
 */
public class StopWatches {
  public static StopWatch start() {
    StopWatch stopWatch = new StopWatch();
    stopWatch.start();
    return stopWatch;
  }

  /**
   * Returns the elapsed milliseconds. StopWatch throws IllegalStateException if the watch is not
   * running.
   */
  public static long stop(StopWatch stopWatch) {
    stopWatch.stop();
    return stopWatch.getTime();
  }
}
