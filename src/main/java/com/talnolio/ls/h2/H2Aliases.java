package com.talnolio.ls.h2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import ls.support.AdminOnly;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AdminOnly
public abstract class H2Aliases {

    private static final Logger log = LoggerFactory.getLogger(H2Aliases.class);

    @AdminOnly
    public static Date lsTruncate(Date date, int field) {
        // A null date passes through as SQL NULL.
        if (date == null) {
            return null;
        }
        return DateUtils.truncate(date, field);
    }

    @AdminOnly
    public static boolean lsArraysContainsAny(Object[] a1, Object[] a2) {
        // A null or empty array on either side gives false, never an error.
        if (ArrayUtils.isEmpty(a1) || ArrayUtils.isEmpty(a2)) {
            return false;
        }
        return CollectionUtils.containsAny(toLinkedSet(a1), toLinkedSet(a2));
    }

    private static Set<Object> toLinkedSet(Object[] a) {
        return new LinkedHashSet<>(Arrays.asList(a));
    }

    // Repeats the limited update, committing after each batch, until it changes no rows.
    @AdminOnly
    public static void runUntilDone(Connection connection, String sql) {
        // Backticks stand in for single quotes, so the statement can carry string literals without
        // escaped quotes in the calling SQL.
        sql = sql.replace('`', '\'');
        log.debug("Starting run: {}", sql);
        // Each pass must be a bounded batch, or a single pass would change every row. This is only
        // a substring test, so "LIMIT " anywhere in the text passes.
        if (!sql.toUpperCase(Locale.US).contains("LIMIT ")) {
            throw new IllegalArgumentException("Only makes sense to run with LIMIT clause: " + sql);
        }
        try {
            PreparedStatement st = connection.prepareStatement(sql);
            try {
                // Ends only when a pass changes zero rows. An update that keeps matching the same
                // rows never ends.
                while (st.executeUpdate() != 0) {
                    connection.commit();
                }
            } finally {
                st.close();
            }
        } catch (SQLException e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
