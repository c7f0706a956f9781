package ls.repository.model;

import java.util.Calendar;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ls.util.CalendarUtils;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A lease given to a rebel client for the product of an access token. Online leases are renewed while the client
 * keeps calling in; offline leases are valid for a fixed number of days.
 */
@Entity
public class Lease extends BaseEntity {

    @ManyToOne(optional = false)
    private RebelClient rebel;

    @ManyToOne(optional = false)
    private AccessToken token;

    private boolean expired;
    private boolean offline;

    @Temporal(TemporalType.TIMESTAMP)
    private Calendar validFrom;

    @Temporal(TemporalType.TIMESTAMP)
    private Calendar validUntil;

    private Long timeDifference;

    @Column(insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    private Calendar updatedAt;

    public RebelClient getRebel() {
        return rebel;
    }

    public void setRebel(RebelClient rebel) {
        this.rebel = rebel;
    }

    public AccessToken getToken() {
        return token;
    }

    public void setToken(AccessToken token) {
        this.token = token;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isOffline() {
        return offline;
    }

    public Calendar getValidFrom() {
        return validFrom;
    }

    public Calendar getValidUntil() {
        return validUntil;
    }

    public Long getTimeDifference() {
        return timeDifference;
    }

    /**
     * @param timeDifference client time minus server time, in milliseconds.
     */
    public void setTimeDifference(long timeDifference) {
        this.timeDifference = timeDifference;
    }

    public Calendar getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Calendar updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Makes this an offline lease, valid from now for the given number of days.
     */
    public void prepareOfflineLease(int days) {
        this.offline = true;
        this.validFrom = Calendar.getInstance();
        this.validUntil = CalendarUtils.addDays(days);
    }

    /**
     * Makes this an online lease, which has no validity period of its own.
     */
    public void prepareOnlineLease() {
        this.offline = false;
        this.validFrom = null;
        this.validUntil = null;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("id", getId())
            .append("rebel", rebel != null ? rebel.getId() : null)
            .append("token", token != null ? token.getId() : null)
            .append("expired", expired)
            .append("offline", offline)
            .append("validFrom", CalendarUtils.formatDateTime(validFrom))
            .append("validUntil", CalendarUtils.formatDateTime(validUntil))
            .append("timeDifference", timeDifference)
            .append("createdAt", createdAt)
            .append("updatedAt", CalendarUtils.formatDateTime(updatedAt))
            .toString();
    }
}
