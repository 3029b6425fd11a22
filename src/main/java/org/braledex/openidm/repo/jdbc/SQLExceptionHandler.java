package org.braledex.openidm.repo.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Reads the meaning of a {@link SQLException} for one database dialect.
 */
public interface SQLExceptionHandler {

    /**
     * Tells whether the exception is of the given kind.
     *
     * @param ex the exception
     * @param errorType the kind of failure to test for
     * @return whether the exception is of that kind
     */
    boolean isErrorType(SQLException ex, ErrorType errorType);

    /**
     * Tells whether the failed operation may succeed when run again in a new transaction, as after a deadlock.
     *
     * @param ex the exception
     * @param connection the connection the operation ran on
     * @return whether a retry makes sense
     */
    boolean isRetryable(SQLException ex, Connection connection);
}
