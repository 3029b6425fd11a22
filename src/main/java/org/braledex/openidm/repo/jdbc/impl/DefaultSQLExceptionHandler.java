package org.braledex.openidm.repo.jdbc.impl;

import java.sql.Connection;
import java.sql.SQLException;

import org.braledex.openidm.repo.jdbc.ErrorType;
import org.braledex.openidm.repo.jdbc.SQLExceptionHandler;

/**
 * The {@link SQLExceptionHandler} of the databases whose states follow X/Open (MySQL, MariaDB, PostgreSQL): a
 * deadlock, a serialization failure or a lock wait timeout may be retried.
 */
public class DefaultSQLExceptionHandler implements SQLExceptionHandler {

    @Override
    public boolean isErrorType(SQLException ex, ErrorType errorType) {
        return XOpenErrorMapping.isErrorType(ex, errorType);
    }

    /**
     * The connection is not consulted, so retrying depends only on the exception: a deadlock,
     * serialization failure or lock wait timeout is always retried.
     */
    @Override
    public boolean isRetryable(SQLException ex, Connection connection) {
        return isErrorType(ex, ErrorType.DEADLOCK_OR_TIMEOUT);
    }
}
