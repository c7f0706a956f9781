/*
 * Builds one WhitelistedDomain per whitelisted_domain row from its domain, creator and creation
 * timestamp; the mapper keeps no state, so findAll shares the single instance getInstance returns.
 */
package licenseserver.repository;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

import ls.repository.model.WhitelistedDomain;

final class WhitelistedDomainRowMapper implements RowMapper {

    private static final WhitelistedDomainRowMapper INSTANCE = new WhitelistedDomainRowMapper();

    private WhitelistedDomainRowMapper() {
    }

    @Override
    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
        return new WhitelistedDomain(
                rs.getString("domain"),
                rs.getString("created_by"),
                rs.getTimestamp("created_at")
        );
    }

    public static RowMapper getInstance() {
        return INSTANCE;
    }
}
