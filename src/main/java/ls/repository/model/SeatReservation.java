package ls.repository.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.time.DateUtils;

/**
 * A seat of a product reserved for a rebel user, held by one of the user's clients.
 */
@Entity
public class SeatReservation extends BaseEntity {

    /** How long a new reservation stays with its product installation before it may move to another one. */
    private static final int INSTALLATION_BLOCK_HOURS = 1;

    @ManyToOne(optional = false)
    private RebelClient rebelClient;

    @ManyToOne(optional = false)
    private AccessToken accessToken;

    @Column(name = "is_active")
    private boolean active;

    @Temporal(TemporalType.TIMESTAMP)
    private Date reservedAt;

    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedAt;

    public RebelClient getRebelClient() {
        return rebelClient;
    }

    public void setRebelClient(RebelClient rebelClient) {
        this.rebelClient = rebelClient;
    }

    public RebelUser getRebelUser() {
        return getRebelClient().getRebelUser();
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Date getReservedAt() {
        return reservedAt;
    }

    public void setReservedAt(Date reservedAt) {
        this.reservedAt = reservedAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Date getProductInstallationBlockedUntil() {
        return DateUtils.addHours(getReservedAt(), INSTALLATION_BLOCK_HOURS);
    }

    /**
     * @return whether the client holding this reservation is the given client.
     */
    public boolean hasSameGuidInLastUsed(RebelClient client) {
        return getRebelClient().getGuid().equals(client.getGuid());
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("id", getId())
            .append("rebelClient", rebelClient != null ? rebelClient.getId() : null)
            .append("accessToken", accessToken != null ? accessToken.getId() : null)
            .append("active", active)
            .append("reservedAt", reservedAt)
            .append("updatedAt", updatedAt)
            .toString();
    }
}
