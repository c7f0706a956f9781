/*
 * Ebean data access for LdapDomain entities: lookup by id, count, list all, save and delete. Every
 * read is built on the shared query factory.
 */
package licenseserver.repository;

import com.avaje.ebean.EbeanServer;
import com.avaje.ebean.Query;

import java.util.List;

import ls.repository.model.LdapDomain;

import org.springframework.stereotype.Repository;

@Repository
public class LdapDomainRepository {

    private final EbeanServer ebeanServer;

    public LdapDomainRepository(EbeanServer ebeanServer) {
        this.ebeanServer = ebeanServer;
    }

    /**
     * Returns null when no domain has the id.
     */
    public LdapDomain findById(Long id) {
        return query()
                .where()
                .idEq(id)
                .findUnique();
    }

    public int count() {
        return query().findCount();
    }

    public List<LdapDomain> findAll() {
        return query().findList();
    }

    private Query<LdapDomain> query() {
        return ebeanServer.find(LdapDomain.class);
    }

    public void save(LdapDomain domain) {
        ebeanServer.save(domain);
    }

    /**
     * Passes on the boolean returned by Ebean's delete.
     */
    public boolean delete(LdapDomain ldapDomain) {
        return ebeanServer.delete(ldapDomain);
    }
}
