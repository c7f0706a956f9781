/*
 * Keeps the whitelisted domains in the whitelisted_domain table using plain named-parameter JDBC:
 * findAll maps every row through WhitelistedDomainRowMapper and wraps the list in
 * WhitelistedDomains, add inserts one row, and remove deletes by exact domain. The template is
 * field-injected, so it is unset until Spring has wired the bean.
 */
package licenseserver.repository;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import ls.util.MapBuilder;
import ls.repository.model.WhitelistedDomain;
import ls.repository.model.WhitelistedDomains;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
public class WhitelistedDomainRepository {

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    public WhitelistedDomains findAll() {
        List<WhitelistedDomain> domains = jdbcTemplate.query(
                "SELECT domain, created_by, created_at " +
                        "FROM whitelisted_domain",
                WhitelistedDomainRowMapper.getInstance()
        );
        return new WhitelistedDomains(domains);
    }

    public void add(String domain, String createdBy, Date createdAt) {
        jdbcTemplate.update(
                "INSERT INTO whitelisted_domain(domain, created_by, created_at) " +
                        "VALUES (:domain, :created_by, :created_at)",
                MapBuilder.of(
                        "domain", domain,
                        "created_by", createdBy,
                        "created_at", createdAt
                )
        );
    }

    public void remove(String domain) {
        // Removing a domain with no row is not an error; the update just affects zero rows and its
        // count is ignored.
        jdbcTemplate.update(
                "DELETE FROM whitelisted_domain " +
                        "WHERE domain = :domain",
                Collections.<String, String>singletonMap("domain", domain)
        );
    }
}
