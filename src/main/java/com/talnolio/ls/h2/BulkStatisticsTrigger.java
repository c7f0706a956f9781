package com.talnolio.ls.h2;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.h2.api.Trigger;
import org.h2.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * H2 trigger that records each changed (token_id, for_date) pair in bulk_statistics_changes.
 */
public class BulkStatisticsTrigger implements Trigger {
    private static final Logger log = LoggerFactory.getLogger(BulkStatisticsTrigger.class);

    /**
     * Maps each column name to its zero-based position in the row arrays passed to fire.
     */
    private final Map<String, Integer> columnIndexes = new HashMap<>();

    @Override
    public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type) {
        log.debug("Created trigger: {}, table: {}, before: {}, type: {}", triggerName, tableName, before, type);
        ResultSet columns = null;
        try {
            DatabaseMetaData metaData = conn.getMetaData();
            columns = metaData.getColumns(null, schemaName, tableName, null);
            // Starts at zero to index the row arrays. This relies on the metadata listing columns
            // in table order.
            int index = 0;
            while (columns.next()) {
                String columnName = columns.getString("COLUMN_NAME");
                columnIndexes.put(columnName, index);
                index++;
            }
        } catch (SQLException e) {
            throw sneakyThrow(e);
        } finally {
            JdbcUtils.closeSilently(columns);
        }

    }

    @Override
    public void close() {
        // no-op
    }

    @Override
    public void remove() {
        // no-op
    }

    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) {
        // Updates pass both rows, so moving a row to another token or date marks both the old and
        // the new pair. Inserts pass only the new row and deletes only the old one.
        if (oldRow != null) {
            recordChange(conn, oldRow);
        }
        if (newRow != null) {
            recordChange(conn, newRow);
        }
    }

    private void recordChange(Connection connection, Object[] row) {
        // Throws NullPointerException if either column was not found at init, or if TOKEN_ID is
        // null when it is unboxed to long.
        mergeStatistic(connection, (Long) row[columnIndexes.get("TOKEN_ID")], (Date) row[columnIndexes.get("FOR_DATE")]);
    }

    private void mergeStatistic(Connection connection, long tokenId, Date forDate) {
        // MERGE on the key keeps one row per pair, so repeated changes only refresh created.
        String sql = "MERGE INTO bulk_statistics_changes (token_id, for_date, created) KEY (token_id, for_date)" +
                "VALUES (?, ?, NOW())";
        try {
            PreparedStatement st = connection.prepareStatement(sql);
            try {
                st.setLong(1, tokenId);
                st.setDate(2, forDate);
                st.executeUpdate();
            } finally {
                st.close();
            }
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Rethrows a checked exception without declaring it. The return type lets callers write "throw
     * sneakyThrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
