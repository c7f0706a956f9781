/*
 * Maps a bulk_statistics row to a pair of its for_date timestamp and redeploy count for
 * loadStoredRedeploys; JDBC getInt turns a NULL count into 0, and one stateless instance is
 * shared.
 */
package licenseserver.repository;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.jdbc.core.RowMapper;

final class BulkStatisticsRowMapper implements RowMapper {

    private static final BulkStatisticsRowMapper INSTANCE = new BulkStatisticsRowMapper();

    private BulkStatisticsRowMapper() {
    }

    @Override
    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
        return Pair.of(rs.getTimestamp("for_date"), rs.getInt("redeploys"));
    }

    public static RowMapper getInstance() {
        return INSTANCE;
    }
}
