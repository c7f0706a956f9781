/*
 * Caps how many tasks can be pending or running on a wrapped executor, using a semaphore of
 * maxTasks permits. tryExecute takes a permit without blocking and submits the task wrapped in a
 * ReleasingTask, which returns the permit when the task ends. isIdle is true only when every
 * permit is back.
 */
package ls.util;

import java.io.Closeable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoundedExecutor implements Closeable {

    static final Logger log = LoggerFactory.getLogger(BoundedExecutor.class);

    private final ExecutorService executor;
    final Semaphore permits;
    private final int maxTasks;

    public BoundedExecutor(ExecutorService executor, int maxTasks) {
        this.executor = executor;
        this.maxTasks = maxTasks;

        permits = new Semaphore(maxTasks);
    }

    public boolean tryExecute(Runnable task) {
        if (permits.tryAcquire()) {
            executor.submit(new ReleasingTask(this, task));
            return true;
        } else {
            log.warn("Can't schedule {}, queue (max {}) is full", task, maxTasks);
            return false;
        }
    }

    public boolean isIdle() {
        return permits.availablePermits() == maxTasks;
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }
}
