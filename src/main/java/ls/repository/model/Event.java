package ls.repository.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;

import javax.annotation.Nullable;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * An entry of the event history: what happened, who did it, and the details as JSON.
 */
@Entity
public class Event extends BaseEntity {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Enumerated(EnumType.STRING)
    private EventType type;

    /** JSON text. */
    private String description;

    @ManyToOne
    private LicenseServerUser user;

    /** Id of the entity the event is about. */
    private Long referenceId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;

    public Event() {
    }

    public Event(EventType type, String description, @Nullable LicenseServerUser user, @Nullable Identifiable reference) {
        this.type = type;
        this.description = description;
        this.user = user;
        this.referenceId = reference != null ? reference.getId() : null;
        this.createdAt = new Date();
    }

    public EventType getType() {
        return type;
    }

    @Nullable
    public LicenseServerUser getUser() {
        return user;
    }

    /**
     * @return the details; an empty object if there are none.
     */
    public JsonNode getDescription() {
        if (StringUtils.isBlank(description)) {
            return MAPPER.createObjectNode();
        }
        try {
            return MAPPER.readTree(description);
        } catch (IOException e) {
            throw new IllegalStateException("Event " + getId() + " has invalid JSON in its description", e);
        }
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("id", getId())
            .append("type", type)
            .append("description", description)
            .append("user", user != null ? user.getId() : null)
            .append("referenceId", referenceId)
            .append("createdAt", createdAt)
            .toString();
    }
}
