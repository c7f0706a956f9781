package ls.repository.model;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Gives the members of an {@link AccessGroup} access to one product, optionally limited to a number of users.
 */
@Entity
public class AccessToken extends BaseEntity {

    @JsonBackReference
    @ManyToOne(optional = false)
    private AccessGroup group;

    @Enumerated(EnumType.STRING)
    private Product product;

    @JsonProperty("isActive")
    @Column(name = "is_active")
    private boolean active = true;

    private Integer maxUsers;

    @Column(insertable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;

    public AccessGroup getGroup() {
        return group;
    }

    public void setGroup(AccessGroup group) {
        this.group = group;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Integer getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(Integer maxUsers) {
        this.maxUsers = maxUsers;
    }

    public boolean hasMaxUsersRestriction() {
        return maxUsers != null && maxUsers > 0;
    }

    /**
     * @return the name of the group the token belongs to.
     */
    public String getName() {
        return getGroup().getName();
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("id", getId())
            .append("product", product)
            .append("active", active)
            .append("maxUsers", maxUsers)
            .append("createdAt", createdAt)
            .toString();
    }
}
