/*
 * Renders an executor queue entry as a single line of text. Scheduled futures show their next run
 * time, whether they repeat, and the job they wrap; the job is found by reading private
 * "callable", "sync" and "task" fields reflectively. Any other runnable uses its toString. An
 * IllegalAccessException becomes an error line instead of propagating.
 */
package licenseserver.web;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;

import org.apache.commons.lang3.reflect.FieldUtils;

final class RunnableDescriber {

    private final Runnable runnable;

    RunnableDescriber(Runnable runnable) {
        this.runnable = runnable;
    }

    final String describe() {
        try { return describeRunnable(runnable); }
        catch (IllegalAccessException e) {
            // Only IllegalAccessException is caught; other reflection failures still propagate.
            return String.format("Error: %s, runnable: %s", e.getMessage(), runnable);
        }
    }

    private String describeRunnable(Runnable runnable) throws IllegalAccessException {
        if (RunnableScheduledFuture.class.isInstance(runnable)) {
            return describeScheduled((RunnableScheduledFuture)runnable);
        } else {
            return runnable.toString();
        }
    }

    private String describeScheduled(RunnableScheduledFuture<?> future) throws IllegalAccessException {
        Callable<?> callable = callableOf(future);
        // The next run is now plus the remaining delay: a delay of 90,000 ms gives a time 90
        // seconds ahead, and an overdue task gives a time in the past.
        Date nextRun = new Date(System.currentTimeMillis() + future.getDelay(TimeUnit.MILLISECONDS));
        return String.format("next run: '%s', periodic: %s, job: %s", nextRun, future.isPeriodic(), describeCallable(callable));
    }

    private Callable<?> callableOf(RunnableScheduledFuture<?> future) throws IllegalAccessException {
        try {
            return (Callable<?>) FieldUtils.readField(future, "callable", true);
        } catch (IllegalArgumentException ignore) {
            // no "callable" field: read it from the "sync" field instead
            AbstractQueuedSynchronizer sync = (AbstractQueuedSynchronizer) FieldUtils.readField(future, "sync", true);
            return (Callable<?>) FieldUtils.readField(sync, "callable", true);
        }
    }

    private String describeCallable(Callable<?> callable) throws IllegalAccessException {
        if (callable == null) {
            // a cancelled task left in the queue no longer holds its callable
            return "cancelled";
        }
        String simpleName = callable.getClass().getSimpleName();
        // Matches by simple name because the adapter that Executors.callable creates is not a
        // public type. Its "task" field holds the wrapped Runnable, which is described
        // recursively.
        if (simpleName.equals("RunnableAdapter")) {
            return describeRunnable((Runnable) FieldUtils.readField(callable, "task", true));
        } else {
            return callable.toString();
        }
    }

}
