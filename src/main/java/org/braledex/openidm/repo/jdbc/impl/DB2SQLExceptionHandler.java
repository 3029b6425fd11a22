package org.braledex.openidm.repo.jdbc.impl;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The DB2 implementation of the {@link org.braledex.openidm.repo.jdbc.SQLExceptionHandler}
 *
 * Aggregates methods to determine whether {@link java.sql.SQLException}-related failures
 * are due to error condition that can be retried.
 *
 */
public class DB2SQLExceptionHandler extends DefaultSQLExceptionHandler {

    @Override
    public boolean isRetryable(final SQLException ex, final Connection connection) {
        // Only deadlock or timeout rollbacks, lock timeouts and unavailable resources count as
        // retryable; every other error code is not retried.
        return /* sql0911n   The current transaction has been rolled back because of a deadlock or timeout. */
                -911 == ex.getErrorCode() /* sql0912n   Lock could not be obtained before timeout has expired. */
                || -912 == ex.getErrorCode() /* sql0904n   Unsuccessful execution caused by an unavailable resource. */
                || -904 == ex.getErrorCode();
    }
}
