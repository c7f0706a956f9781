/*
 * Read-only bundle describing one LDAP domain for display: the domain record, its group-to-role
 * mappings, whether a connection test passed, groups lacking a role, and users. Values are fixed
 * at construction, and the list and map references are returned exactly as passed in.
 */
package ls.entity;

import java.util.List;
import java.util.Map;

import ls.repository.model.LdapDomain;
import ls.repository.model.LdapGroupRole;
import ls.repository.model.LicenseServerUser;

public class LdapDomainInfo {
    private final LdapDomain domain;
    private final List<LdapGroupRole> groupRoles;
    /**
     * Only stored here; nothing in this class runs a connection test, so it holds whatever the
     * caller measured.
     */
    private final boolean testConnectionSuccess;
    private final Map<String, String> groupsWithNoAssignedRoles;
    private final List<LicenseServerUser> users;

    public LdapDomainInfo(
        LdapDomain domain,
        List<LdapGroupRole> groupRoles,
        boolean testConnectionSuccess,
        Map<String, String> groupsWithNoAssignedRoles,
        List<LicenseServerUser> users
    ) {
        this.domain = domain;
        this.groupRoles = groupRoles;
        this.testConnectionSuccess = testConnectionSuccess;
        this.groupsWithNoAssignedRoles = groupsWithNoAssignedRoles;
        this.users = users;
    }

    public LdapDomain getDomain() {
        return domain;
    }

    public List<LdapGroupRole> getGroupRoles() {
        return groupRoles;
    }

    public boolean isTestConnectionSuccess() {
        return testConnectionSuccess;
    }

    public Map<String, String> getGroupsWithNoAssignedRoles() {
        return groupsWithNoAssignedRoles;
    }

    public List<LicenseServerUser> getUsers() {
        return users;
    }
}
