/*
 * Runs tasks on one shared daemon thread, and every task is wrapped by LoggingRunnable before it
 * is queued. With a single thread, a long task delays every other task scheduled here. close stops
 * the executor at once.
 */
package ls.service;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ls.util.LoggingRunnable;

import org.springframework.stereotype.Service;

@Service
public class GlobalScheduler implements Closeable {
    /**
     * Threads are named from the "global-scheduler-%d" pattern. As a daemon thread, it alone does
     * not keep the JVM running.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("global-scheduler-%d").setDaemon(true).build()
    );

    @Override
    public void close() {
        // shutdownNow drops queued tasks and interrupts the running one. Later schedule calls are
        // rejected by the executor.
        executor.shutdownNow();
    }

    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        return executor.schedule(LoggingRunnable.wrap(command), delay, unit);
    }

    /**
     * With zero delay, the task runs as soon as the single thread is free.
     */
    public void execute(Runnable command) {
        schedule(command, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * The future is discarded, so these repeating tasks cannot be cancelled one by one and stop
     * only on close.
     */
    public void scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        executor.scheduleAtFixedRate(LoggingRunnable.wrap(command), initialDelay, period, unit);
    }

    public void scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        executor.scheduleWithFixedDelay(LoggingRunnable.wrap(command), initialDelay, delay, unit);
    }
}
