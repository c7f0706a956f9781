/*
 * Startup Runnable that RebelSuiteOptimizationJob hands to its scheduler; when run it calls the
 * job's scheduleExistingLicenses on the scheduler's thread.
 */
package ls.jobs;

final class RebelSuiteOptimizationTask implements Runnable {

    private final RebelSuiteOptimizationJob owner;

    private RebelSuiteOptimizationTask(RebelSuiteOptimizationJob owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.scheduleExistingLicenses();
    }

    static public Runnable create(RebelSuiteOptimizationJob owner) {
        return new RebelSuiteOptimizationTask(owner);
    }
}
