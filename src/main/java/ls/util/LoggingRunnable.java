/*
 * Runnable wrapper that runs a task and logs any Throwable it throws instead of letting it
 * propagate.
 */
package ls.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingRunnable implements Runnable {
    private final Logger log;
    private final Runnable task;

    private LoggingRunnable(Runnable task) {
        this.task = task;
        // The logger is named after the wrapped task's class, so errors appear under that class
        // rather than under this wrapper.
        log = LoggerFactory.getLogger(task.getClass());
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Throwable e) {
            log.error("Encountered a problem: {}", e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return task.toString();
    }

    public static LoggingRunnable wrap(Runnable runnable) {
        return new LoggingRunnable(runnable);
    }
}
