/*
 * Ebean data access for LdapGroupRole entities, which links each role to its LDAP domain through
 * the domain_id column and offers lookup, save and delete.
 */
package licenseserver.repository;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.Query;

import java.util.List;

import ls.repository.model.LdapGroupRole;

import org.springframework.stereotype.Repository;

@Repository
public class LdapGroupRoleRepository {

    private final EbeanServer ebeanServer;

    public LdapGroupRoleRepository(EbeanServer ebeanServer) {
        this.ebeanServer = ebeanServer;
    }

    /**
     * Filters on the raw domain_id column; an unknown id gives an empty list.
     */
    public List<LdapGroupRole> findByDomainId(Long domainId) {
        return query()
                .where()
                .eq("domain_id", domainId)
                .findList();
    }

    /**
     * Returns null when no role has the id.
     */
    public LdapGroupRole findById(Long id) {
        return query()
                .where()
                .idEq(id)
                .findUnique();
    }

    private Query<LdapGroupRole> query() {
        return ebeanServer.find(LdapGroupRole.class);
    }

    /**
     * Unlike LdapDomainRepository.delete, the result of the delete is dropped.
     */
    public void delete(LdapGroupRole ldapGroupRole) {
        ebeanServer.delete(ldapGroupRole);
    }

    public void save(LdapGroupRole ldapGroupRole) {
        ebeanServer.save(ldapGroupRole);
    }
}
