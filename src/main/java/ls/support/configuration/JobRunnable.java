/*
 * Wraps a JobScheduler as a Runnable so scheduleJobs can run on a scheduler thread.
 */
package ls.support.configuration;

final class JobRunnable implements Runnable {

  private final JobScheduler owner;

  private JobRunnable(JobScheduler owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    this.owner.scheduleJobs();
  }

  public static Runnable of(JobScheduler jobScheduler) {
    return new JobRunnable(jobScheduler);
  }
}
