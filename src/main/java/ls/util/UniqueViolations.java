/*
 * Reports whether a PersistenceException's direct cause is an H2 JdbcSQLException whose error code
 * equals 23505.
 */
package ls.util;

import javax.persistence.PersistenceException;

import org.h2.jdbc.JdbcSQLException;

public class UniqueViolations {

    public static boolean isUniqueViolation(PersistenceException pe) {
        // Only the immediate cause is examined; a JdbcSQLException nested deeper gives false.
        final Throwable cause = pe.getCause();
        if (cause instanceof JdbcSQLException) {
            return ((JdbcSQLException) cause).getErrorCode() == 23505;
        }
        return false;
    }

}
