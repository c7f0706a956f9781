/*
 * Immutable JSON-serialised notification: the three-argument constructor starts it in NEW, and
 * open() returns a copy in OPEN, so shared instances are never mutated.
 */
package licenseserver.web;

import com.fasterxml.jackson.annotation.JsonProperty;

class Notification {

    @JsonProperty("id")
    public final String id;
    @JsonProperty("title")
    public final String title;
    @JsonProperty("message")
    public final String message;
    @JsonProperty("state")
    public final NotificationState state;

    Notification(String id, String title, String message) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.state = NotificationState.NEW;
    }

    Notification(String id, String title, String message, NotificationState state) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.state = state;
    }

    /**
     * Copies id, title and message unchanged and changes only the state, e.g. a NEW notification
     * yields an OPEN twin.
     */
    public Notification open() {
        return new Notification(id, title, message, NotificationState.OPEN);
    }
}
