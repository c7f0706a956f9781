package ls.repository.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Redeploys a rebel client reported, waiting to be summed up into {@link BulkStatistics}.
 */
@Entity
public class Statistics extends BaseEntity {

    @ManyToOne(optional = false)
    private RebelClient rebel;

    @ManyToOne(optional = false)
    private AccessToken token;

    private int redeploys;

    /** Duration of one redeploy in seconds. */
    private int duration;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;

    public void setRebel(RebelClient rebel) {
        this.rebel = rebel;
    }

    public void setToken(AccessToken token) {
        this.token = token;
    }

    public void setRedeploys(int redeploys) {
        this.redeploys = redeploys;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
