package ls.repository.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Time saved by the redeploys of a token in one interval. The rows are written with SQL.
 */
@Entity
public class RedeploysSample extends BaseEntity {

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;

    @ManyToOne(optional = false)
    private AccessToken token;

    /** The {@link java.util.Calendar} field the sample covers (day, month or year). */
    private int interval;

    /** Time saved, in milliseconds. */
    private long value;

    public Date getCreatedAt() {
        return createdAt;
    }

    public AccessToken getToken() {
        return token;
    }

    public long getValue() {
        return value;
    }
}
