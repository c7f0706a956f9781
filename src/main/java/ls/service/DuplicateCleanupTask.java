/*
 * Background task that runs SeatService's duplicate-reservation cleanup once and logs the removed
 * count at debug level through SeatService's shared logger.
 */
package ls.service;

final class DuplicateCleanupTask implements Runnable {

    private final SeatService service;

    private DuplicateCleanupTask(SeatService service) {
        this.service = service;
    }

    @Override
    public void run() {
        int removedCount = service.removeDuplicateSeats();
        SeatService.LOG.debug("Removing duplicate entries finished, nr removed: {}", removedCount);
    }

    public static Runnable create(SeatService service) {
        return new DuplicateCleanupTask(service);
    }
}
