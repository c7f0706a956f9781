/*
 * NEW until the session marks a notification opened, then OPEN.
 */
package licenseserver.web;

enum NotificationState {
    NEW,
    OPEN;
}
