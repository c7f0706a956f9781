package ls.service.lmmigration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Timestamp;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import ls.entity.LmMigrationSeatInfoDto;
import ls.repository.model.Product;
import ls.util.JsonService;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reports how the holders of active seats have migrated to License Management, based on the results their
 * clients report (lm_migration_status).
 */
@Service
@Transactional
public class LmMigrationReportService {

    private static final String ACTIVE_SEATS =
            "  FROM seat_reservation sr " +
            "  JOIN access_token at ON at.id = sr.access_token_id " +
            "  JOIN rebel_client rc ON rc.id = sr.rebel_client_id " +
            "  JOIN rebel_user ru ON ru.id = rc.rebel_user_id " +
            "  LEFT JOIN lm_migration_status ms ON ms.rebel_id = rc.id " +
            " WHERE sr.is_active = TRUE AND at.product = :product ";

    private final NamedParameterJdbcTemplate jdbcTemplate;
    private final JsonService jsonService;

    public LmMigrationReportService(DataSource dataSource, JsonService jsonService) {
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        this.jsonService = jsonService;
    }

    public JsonNode buildReport(Product product, LmMigrateStartedType type) {
        String sql = "SELECT ru.email, rc.last_active_at, rc.version, ms.success, ms.error " +
                ACTIVE_SEATS +
                (type == LmMigrateStartedType.STARTED ? "AND ms.rebel_id IS NOT NULL " : "AND ms.rebel_id IS NULL ") +
                " ORDER BY ru.email";

        List<LmMigrationSeatInfoDto> seats = jdbcTemplate.query(sql, productParam(product), (rs, rowNum) -> {
            LmMigrationSeatInfoDto seat = new LmMigrationSeatInfoDto();
            Timestamp lastSeen = rs.getTimestamp("last_active_at");
            seat.email = rs.getString("email");
            seat.lastSeen = lastSeen == null ? 0 : lastSeen.getTime();
            seat.version = rs.getString("version");
            seat.migrationSuccess = (Boolean) rs.getObject("success");
            seat.migrationError = rs.getString("error");
            return seat;
        });

        ObjectNode report = jsonService.newObjectNode();
        report.put("count", seats.size());
        report.set("seats", jsonService.toJsonNode(seats));
        return report;
    }

    public Map<LmSeatMigrateStatusType, Integer> countByStatus(Product product) {
        Map<LmSeatMigrateStatusType, Integer> counts = new EnumMap<>(LmSeatMigrateStatusType.class);
        for (LmSeatMigrateStatusType status : LmSeatMigrateStatusType.values()) {
            counts.put(status, 0);
        }

        String sql = "SELECT ms.success, COUNT(*) AS seats " + ACTIVE_SEATS + " GROUP BY ms.success";
        for (Map<String, Object> row : jdbcTemplate.queryForList(sql, productParam(product))) {
            Boolean success = (Boolean) row.get("success");
            LmSeatMigrateStatusType status = success == null ? LmSeatMigrateStatusType.MIGRATE_PENDING
                    : success ? LmSeatMigrateStatusType.MIGRATE_OK : LmSeatMigrateStatusType.MIGRATE_ERROR;
            counts.put(status, ((Number) row.get("seats")).intValue());
        }
        return counts;
    }

    private static MapSqlParameterSource productParam(Product product) {
        return new MapSqlParameterSource("product", product.name());
    }
}
