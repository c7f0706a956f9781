package ls.repository.model;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A configuration value set through the settings pages, stored under the name of its {@link Key}.
 */
@Entity
public class Setting {

    public enum Key {
        USE_ZT_MAIL_SERVICE,
        SMTP_HOST,
        SMTP_USER,
        SMTP_PASSWORD,
        SMTP_PORT,
        SMTP_SSL,
        SMTP_TLS,
        SMTP_FROM,
        IP_RESTRICTION_SUBNET,
        MISC_FORBID_OFFLINE_TOKENS,
        MISC_ALLOW_USAGE_REPORTING,
        MISC_SEND_EMAIL_WHEN_SEATS_RUNNING_OUT,
        MISC_OVERRIDE_AVERAGE_REDEPLOY_TIME,
        MISC_AVERAGE_REDEPLOY_TIME,
        MAIL_SERVER_SETTINGS_SAVED,
        MISC_SETTING_SAVED,
        EMAIL_DOMAIN_VERIFICATION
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
}
