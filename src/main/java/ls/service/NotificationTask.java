/*
 * Runnable that sends one seat-pool notification on NotificationService's executor. At run time it
 * first checks the mail setting, then lets the notification decide through shouldNotify, then
 * sends it. Exceptions from those two steps are logged, not rethrown.
 */
package ls.service;

import ls.service.notification.SeatPoolNotification;

class NotificationTask implements Runnable {

    final SeatPoolNotification notification;
    final NotificationService service;

    NotificationTask(NotificationService service, SeatPoolNotification notification) {
        this.service = service;
        this.notification = notification;
    }

    @Override
    public void run() {

        // The setting is read when the task runs, not when it was queued, so a change in between
        // still takes effect.
        if (!service.configRepository.isSendEmailWhenSeatsRunningOut()) {
            NotificationService.LOG.debug("Config setting 'sendEmailWhenSeatsRunningOut' is disabled");
            //config setting disabled
            return;
        }

        try {
            if (!notification.shouldNotify(service.internalStorageRepository)) {
                return;
            }
            notification.sendNotification(service.mailServiceSelector, service.internalStorageRepository, service.userRepository);
        } catch (Exception e) {
            NotificationService.LOG.error("Got exception", e);
        }
    }
}
