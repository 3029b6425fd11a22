package org.braledex.openidm.repo.jdbc.impl;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.braledex.openidm.repo.jdbc.ErrorType;

/**
 * Tells the kind of a {@link SQLException} from its SQLSTATE (X/Open and SQL standard classes), with the vendor
 * codes that share a generic state: MySQL and MariaDB, PostgreSQL, SQL Server, Oracle and DB2. The exception and
 * the SQL exceptions chained to it are looked at.
 */
public final class XOpenErrorMapping {

    /** Vendor codes of a unique key violation under the generic state 23000 (MySQL, SQL Server, Oracle). */
    private static final Set<Integer> DUPLICATE_KEY_CODES = new HashSet<>(Arrays.asList(1062, 1586, 2601, 2627, 1));
    /** Vendor codes of deadlocks and lock wait timeouts whose state is not of class 40 (MySQL, SQL Server). */
    private static final Set<Integer> DEADLOCK_OR_TIMEOUT_CODES = new HashSet<>(Arrays.asList(1205, 1213, 1222));

    private XOpenErrorMapping() {
    }

    /**
     * Tells whether the exception, or an SQL exception chained to it, is of the kind.
     *
     * @param ex the exception
     * @param errorType the kind of failure
     * @return whether it is of that kind
     */
    public static boolean isErrorType(SQLException ex, ErrorType errorType) {
        // Walks the cause chain and stops when an exception names itself as its cause.
        for (Throwable t = ex; t != null; t = t.getCause() != t ? t.getCause() : null) {
            if (t instanceof SQLException && matches((SQLException) t, errorType)) {
                return true;
            }
        }
        // The next-exception chain of the top exception is searched separately from the causes.
        for (SQLException next = ex.getNextException(); next != null; next = next.getNextException()) {
            if (matches(next, errorType)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(SQLException ex, ErrorType errorType) {
        // A missing state counts as empty, so the prefix tests fail and only vendor codes can
        // match.
        final String state = ex.getSQLState() == null ? "" : ex.getSQLState();
        switch (errorType) {
        case DUPLICATE_ENTRY:
            // Class 23 covers every integrity violation, so a generic class-23 state counts only
            // with one of the listed vendor codes.
            return "23505".equals(state)
                    || (state.startsWith("23") && DUPLICATE_KEY_CODES.contains(ex.getErrorCode()));
        case INVALID_COLUMN:
            return "42S22".equals(state) || "42703".equals(state) || "S0022".equals(state);
        case DEADLOCK_OR_TIMEOUT:
            // Class 40 is transaction rollback.
            return state.startsWith("40") || "55P03".equals(state)
                    || DEADLOCK_OR_TIMEOUT_CODES.contains(ex.getErrorCode());
        case CONNECTION_FAILURE:
            // Class 08 is connection exception.
            return state.startsWith("08");
        default:
            return false;
        }
    }
}
