/*
 * Runs a task for BoundedExecutor and returns its permit afterwards. Exceptions are logged, not
 * propagated, and the finally block releases the permit even when the task throws, so failing
 * tasks do not shrink capacity.
 */
package ls.util;

class ReleasingTask implements Runnable {
    final Runnable task;
    final BoundedExecutor owner;

    ReleasingTask(BoundedExecutor owner, Runnable task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Exception e) {
            BoundedExecutor.log.error("Got exception", e);
        } finally {
            owner.permits.release();
        }
    }
}
