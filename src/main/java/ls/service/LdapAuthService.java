/*
 * Authenticates license-server GUI users against an LDAP directory and maps their directory groups
 * to roles. login binds as the domain admin on one connection, finds the user's full DN with the
 * domain's user filter, and checks the password by binding as that DN on a second connection. It
 * then searches group membership over the admin connection and picks a role from the stored
 * group-to-role mappings, falling back to the domain default. Connections come from
 * LdapConnectionFactory, binds go through LdapBinder, and LdapGroupFetcher supplies the directory
 * group list. The public methods report failure by returning false, null or an empty map.
 */
package ls.service;

import com.google.common.collect.Maps;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import licenseserver.repository.LicenseServerUserRepository;
import licenseserver.repository.LdapGroupRoleRepository;
import ls.repository.model.LdapDomain;
import ls.repository.model.LdapGroupRole;
import ls.repository.model.LicenseServerUser;
import ls.repository.model.Role;
import ls.entity.LdapLoginDto;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LdapAuthService {

    /**
     * Package-visible because LdapBinder and LdapGroupFetcher log through this same logger.
     */
    final static Logger LOG = LoggerFactory.getLogger(LdapAuthService.class);
    private final LdapGroupFetcher groupFetcher;
    private final LdapConnectionFactory connectionFactory;
    private final LdapBinder binder;
    private final LicenseServerUserRepository userRepository;
    private final LdapGroupRoleRepository groupRoleRepository;

    public LdapAuthService(LdapGroupFetcher groupFetcher, LdapConnectionFactory connectionFactory, LdapBinder binder, LicenseServerUserRepository userRepository, LdapGroupRoleRepository groupRoleRepository) {
        this.groupFetcher = groupFetcher;
        this.connectionFactory = connectionFactory;
        this.binder = binder;
        this.userRepository = userRepository;
        this.groupRoleRepository = groupRoleRepository;
    }

    public boolean testConnection(LdapDomain domain) {
        LDAPConnection c = null;
        try {
            LOG.debug("Testing connection to LDAP domain {}", domain.getName());
            // The admin name is taken as a full DN directly, with no user search.
            LdapLoginDto adminDto = LdapLoginDto.createByFullUserDn(domain.getAdmin(), domain.getPassword());
            c = connectionFactory.connect(domain);
            // Passing true lets bind errors reach the catch below, which logs the message and
            // returns false.
            if (!binder.authenticate(domain, c, adminDto, true)) {
                LOG.warn("Connection test to LDAP domain {} failed! (hostname={}, admin={})", domain.getName(), domain.getHostname(), domain.getAdmin());
                return false;
            }
            LOG.info("Connection test to LDAP domain {} succeeded.", domain.getName());
            return true;
        } catch (Exception e) {
            LOG.warn("Connection to LDAP domain {} failed with exception: " + e.getMessage(), domain.getName());
            return false;
        } finally {
            // Runs on every path; closeQuietly does nothing when connect failed and c is still
            // null.
            IOUtils.closeQuietly(c);
        }
    }

    public LicenseServerUser login(LdapDomain domain, String screenName, String password) {
        LdapLoginDto u = new LdapLoginDto(screenName, password);
        LDAPConnection c = null;
        LDAPConnection userConnection = null;
        try {
            LOG.info("Attempting GUI login with username '{}' against LDAP domain '{}' ..", u.screenName, domain.getName());

            // This connection stays bound as the admin and is used for both the user search and
            // the group search.
            c = connectionFactory.connect(domain);
            LdapLoginDto adminDto = LdapLoginDto.createByFullUserDn(domain.getAdmin(), domain.getPassword());
            if (!binder.authenticate(domain, c, adminDto)) {
                LOG.error("LDAP: Could not connect to LDAP domain {} as an administrator.. giving up!", domain.getName());
                return null;
            }

            // Returns the same DTO with userFullDn filled in, or null when no entry matched or the
            // search threw.
            u = findUserDn(domain, c, u);
            if (u == null) {
                return null;
            }
            // The user's bind uses a separate connection so that c keeps the admin identity for
            // the group search below.
            userConnection = connectionFactory.connect(domain);
            if (!binder.authenticate(domain, userConnection, u)) {
                LOG.info("LDAP Login failed for user '{}' (converted username '{}').. probably the password is incorrect!", u.screenName, u.screenNameLdapCompatible);
                return null;
            }

            // Users are looked up by the name typed at login. An unknown user is created with a
            // fresh token and tied to this domain. An existing user keeps its stored domain.
            LicenseServerUser user = userRepository.findByEmail(u.screenName);
            if (user == null) {
                user = new LicenseServerUser(u.screenName, userRepository.generateToken());
                user.setDomain(domain);
            }
            // Cleared so the role is recomputed from current group membership on every login
            // rather than carried over.
            user.setRole(null);

            // Keyed by group DN; if two stored mappings share a group id, the later one in the
            // list wins.
            Map<String, Role> roleMapping = Maps.newHashMap();
            for (LdapGroupRole groupRole : groupRoleRepository.findByDomainId(domain.getId())) {
                roleMapping.put(groupRole.getGroupId(), groupRole.getRole());
            }

            List<SearchResultEntry> groups = searchGroups(domain, c, u);
            StringBuilder groupDns = new StringBuilder();
            for (SearchResultEntry group : groups) {
                groupDns.append("'").append(group.getDN()).append("' ");
            }
            LOG.info("User belongs to groups: {}", groupDns);

            // The first group, in the order the directory returned them, that has a mapping
            // decides the role. A user in several mapped groups therefore gets the role of
            // whichever comes first.
            for (SearchResultEntry group : groups) {
                String groupDN = group.getDN();
                if (roleMapping.containsKey(groupDN)) {
                    Role role = roleMapping.get(groupDN);
                    user.setRole(role);
                    LOG.debug("Found a matching group: {}", groupDN);
                    break;
                }
            }

            if (user.getRole() == null) {
                LOG.info("No role mapping found for LDAP user {}.. assign domain default role {}", u.userFullDn, Role.toStringShort(domain.getDefaultRole()));
                user.setRole(domain.getDefaultRole());
            }

            // Saved on every successful login, so new users and changed roles are persisted.
            userRepository.saveUser(user);
            return user;

        } catch (Exception e) {
            // Any failure, including repository errors, returns null, the same result the caller
            // sees for a wrong password.
            LOG.error("LDAP error while getting User for login: {}", e.getMessage(), e);
            return null;
        } finally {
            IOUtils.closeQuietly(c);
            IOUtils.closeQuietly(userConnection);
        }
    }

    // user by screenName and return Dn
    private LdapLoginDto findUserDn(LdapDomain domain, LDAPConnection c, LdapLoginDto u) {
        try {
            String baseDn = domain.getUsersDirectoryAbsoluteDn();
            // The screen name is escaped as a filter value, so characters such as * ( ) \ cannot
            // change the filter. The domain's user attribute is a template whose {} is replaced;
            // for example "(uid={})" with "ann" becomes "(uid=ann)".
            String screenNameLdapCompatible = Filter.encodeValue(u.screenName);
            String searchFilter = StringUtils.replace(domain.getUserAttribute(), "{}", screenNameLdapCompatible);
            SearchRequest searchRequest = new SearchRequest(baseDn, SearchScope.SUB, Filter.create(searchFilter));
            searchRequest.setSizeLimit(10_000);

            LOG.debug("Submitting LDAP SearchRequest while looking up user: " + searchRequest);
            SearchResult search = c.search(searchRequest);

            if (search.getEntryCount() == 0) {
                LOG.info("LDAP user '{}' not found from LDAP domain {}", u.screenNameLdapCompatible, domain.getName());
                return null;
            }
            // When several entries match, only the first returned is used.
            String fullDn = search.getSearchEntries().get(0).getDN();
            if (fullDn == null) {
                return null;
            }

            LOG.debug("Looking up user from LDAP domain succeeded, user's full DN is '{}'", fullDn);
            u.userFullDn = fullDn;
            return u;
        } catch (LDAPException e) {
            LOG.debug("LDAP user search ended in exception", e);
            // Search errors are treated like "user not found", logged only at debug level.
            return null;
        }
    }

    private List<SearchResultEntry> searchGroups(LdapDomain domain, LDAPConnection c, LdapLoginDto u) throws LDAPException {
        String baseDn = domain.getGroupsDirectoryAbsoluteDn();
        // In the member-attribute template, {0} becomes the escaped full DN and {1} the DTO's
        // screenNameLdapCompatible. For example, "(member={0})" for "cn=ann,dc=ex" becomes
        // "(member=cn=ann,dc=ex)".
        String encodedDn = Filter.encodeValue(u.userFullDn);
        String query = domain.getMemberAttribute();
        query = StringUtils.replace(query, "{0}", encodedDn);
        query = StringUtils.replace(query, "{1}", u.screenNameLdapCompatible);
        LOG.debug("Searching groups from LDAP domain '{}' from directory '{}' with query filter {}", domain.getName(), baseDn, query);
        SearchRequest searchRequest = new SearchRequest(baseDn, SearchScope.SUB, Filter.create(query));
        // If the server hits the 10,000-entry limit, the SDK reports it as an LDAPException, so
        // login returns null.
        searchRequest.setSizeLimit(10_000);
        return c.search(searchRequest).getSearchEntries();
    }

    public Map<String, String> getUnmappedGroups(LdapDomain ldapDomain) {
        Map<String, String> groupMappings = getGroupMappings(ldapDomain);
        // A copy is modified instead of the fetched map, because that map may be the cached
        // instance returned by the cacheable fetchGroups.
        Map<String, String> copy = new HashMap<>(groupMappings);
        for (LdapGroupRole mapping : groupRoleRepository.findByDomainId(ldapDomain.getId())) {
            copy.remove(mapping.getGroupId());
        }
        return copy;
    }

    public Map<String, String> getGroupMappings(LdapDomain ldapDomain) {
        final Map<String, String> fetchedGroups = groupFetcher.fetchGroups(ldapDomain);
        // A null from the fetcher, returned on bind or search failure, becomes an empty mutable
        // map.
        return fetchedGroups == null ? new HashMap<>() : fetchedGroups;
    }

}
