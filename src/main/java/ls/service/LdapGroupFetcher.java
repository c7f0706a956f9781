/*
 * Lists every entry in a domain's groups directory that has the domain's group attribute, as a map
 * from entry DN to that attribute's value. Each call binds as the domain admin on a fresh
 * connection. Results are cached per domain id in the "ldapService" cache of the
 * timeoutCacheManager. A null result, returned on bind failure or any exception, is never cached,
 * so the next call tries again.
 */
package ls.service;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ls.repository.model.LdapDomain;
import ls.entity.LdapLoginDto;

import org.apache.commons.io.IOUtils;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Repository;

@Repository
public class LdapGroupFetcher {

    private final LdapConnectionFactory connectionFactory;
    private final LdapBinder binder;

    LdapGroupFetcher(LdapConnectionFactory connectionFactory, LdapBinder binder) {
        this.connectionFactory = connectionFactory;
        this.binder = binder;
    }

    /**
     * The key is the domain id alone, so a later call for the same id gets the stored map whatever
     * the domain's other fields hold.
     */
    @Nullable
    @Cacheable(
            value = "ldapService",
            key = "{#p0.getId()}",
            unless = "#result == null",
            cacheManager = "timeoutCacheManager"
    )
    public Map<String, String> fetchGroups(@Nonnull LdapDomain domain) {
        LDAPConnection con = null;
        try {
            Map<String, String> groups = new HashMap<>();
            LdapAuthService.LOG.debug("Fetching user groups from LDAP domain {} ..", domain.getName());
            con = connectionFactory.connect(domain);
            LdapLoginDto adminDto = LdapLoginDto.createByFullUserDn(domain.getAdmin(), domain.getPassword());
            if (!binder.authenticate(domain, con, adminDto)) {
                // no point of going further
                return null;
            }

            String baseDn = domain.getGroupsDirectoryAbsoluteDn();
            // The presence filter matches any entry under the base DN holding the group attribute.
            // Only that attribute is requested back.
            Filter presenceFilter = Filter.createPresenceFilter(domain.getGroupAttribute());
            SearchRequest searchRequest = new SearchRequest(baseDn, SearchScope.SUB, presenceFilter, domain.getGroupAttribute());
            searchRequest.setSizeLimit(10000);
            SearchResult searchResult = con.search(searchRequest);
            for (SearchResultEntry entry : searchResult.getSearchEntries()) {
                // getAttribute is non-null here because the filter requires the attribute.
                // getValue takes its first value when it has several.
                groups.put(entry.getDN(), entry.getAttribute(domain.getGroupAttribute()).getValue());
            }
            return groups;
        } catch (Exception e) {
            // Connection, bind and search errors, including exceeding the 10,000-entry limit, are
            // logged and fall through to return null.
            LdapAuthService.LOG.error("LDAP exception while trying to fetch user groups: {}", e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(con);
        }
        return null;
    }

}
