package ls.repository.model;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * Gives the members of an LDAP group a role.
 */
@Entity
public class LdapGroupRole extends BaseEntity {

    @ManyToOne(optional = false)
    private LdapDomain domain;

    /** DN of the LDAP group. */
    private String groupId;

    @ManyToOne(optional = false)
    private Role role;

    public String getGroupId() {
        return groupId;
    }

    public Role getRole() {
        return role;
    }

    public void setDomain(LdapDomain domain) {
        this.domain = domain;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setRole(Role role) {
        this.role = role;
    }
}
