package ls.repository.model;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A value the server keeps for itself (ids, timestamps, counters), stored under the name of its {@link Key}.
 */
@Entity
public class InternalStorage {

    public enum Key {
        LS_GUID,
        ACTIVATION_DATA,
        SERVER_SIGNING_KEY,
        AES_ENCRYPTION_KEY,
        FIRST_ACTIVATION_TIME,
        FIRST_JREBEL_LICENSE_UPLOAD_TIME,
        FIRST_XREBEL_LICENSE_UPLOAD_TIME,
        FIRST_JREBEL_FOR_ANDROID_LICENSE_UPLOAD_TIME,
        FIRST_REBELSUITE_LICENSE_UPLOAD_TIME,
        LICENSE_UPLOADED_JREBEL_MANAGED,
        LICENSE_UPLOADED_XREBEL,
        LICENSE_UPLOADED_JREBEL_FOR_ANDROID,
        LICENSE_UPLOADED_REBELSUITE,
        LAST_DATABASE_EXPORT_TIMESTAMP,
        NEWEST_BACKUP,
        OLDER_BACKUP,
        LAST_NOTIFICATION_TIMESTAMP_EXPIRING_LICENSE,
        LAST_NOTIFICATION_TIMESTAMP_OLD_JAVA,
        LAST_NOTIFICATION_TIMESTAMP_ALL_SEATS_EXHAUSTED_JREBEL,
        LAST_NOTIFICATION_TIMESTAMP_ALL_SEATS_EXHAUSTED_XREBEL,
        LAST_NOTIFICATION_TIMESTAMP_ALL_SEATS_EXHAUSTED_JREBEL_ANDROID,
        LAST_NOTIFICATION_TIMESTAMP_ALL_SEATS_EXHAUSTED_REBELSUIT,
        LAST_NOTIFICATION_TIMESTAMP_SEATS_EXHAUSTED_SOON_JREBEL,
        LAST_NOTIFICATION_TIMESTAMP_SEATS_EXHAUSTED_SOON_XREBEL,
        LAST_NOTIFICATION_TIMESTAMP_SEATS_EXHAUSTED_SOON_JREBEL_ANDROID,
        LAST_NOTIFICATION_TIMESTAMP_SEATS_EXHAUSTED_SOON_REBELSUIT,
        LAST_SUPPORT_SEND_TIMESTAMP,
        TOTAL_SUPPORT_SEND_COUNT,
        LM_MIGRATION_START,
        LM_MIGRATION_STOP,
        CLS_AUTHENTICATION_TOKEN,
        CLS_STATISTICS_TIMESTAMP,
        CSV_DOWNLOAD_COUNT_TEAMS,
        CSV_DOWNLOAD_COUNT_USERS,
        CSV_DOWNLOAD_COUNT_SEATS_IN_USE,
        CSV_DOWNLOAD_COUNT_TIME_SAVED,
        CSV_DOWNLOAD_COUNT_TIME_SAVED_PER_DEV,
        INVITATION_FORM_SUBMITTED_COUNT,
        PASSWORD_FORGOT_COUNT,
        PASSWORD_RESET_COUNT,
        REST_API_LAST_USED_TIME,
        REST_API_LAST_USED_CMD,
        SWITCH_COUNT
    }

    @Id
    private String key;

    private String value;

    public void setKey(Key key) {
        this.key = key.name();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Adds one to the value read as a number; no value counts as 0.
     */
    public void incrementLongValue() {
        long current = value != null ? Long.parseLong(value) : 0;
        this.value = String.valueOf(current + 1);
    }
}
