package org.braledex.openidm.repo.jdbc.impl.query;

import java.sql.SQLException;

import org.braledex.openidm.repo.jdbc.ErrorType;
import org.braledex.openidm.repo.jdbc.impl.DefaultSQLExceptionHandler;
import org.braledex.openidm.repo.jdbc.impl.XOpenErrorMapping;

/**
 * Oracle-specific implementation of the {@link DefaultSQLExceptionHandler} for Oracle DB.
 */
public class OracleExceptionHandler extends DefaultSQLExceptionHandler {

    // For Oracle, invalids column are in the general 42000 state and error code is specific.
    private static final String INVALID_COLUMN_SQL_STATE = "42000";
    /**
     * Oracle reports an unknown column as ORA-00904 under the generic SQL state 42000, so both the
     * state and the vendor code are checked.
     */
    private static final int INVALID_COLUMN_ERROR_CODE = 904;

    @Override
    public boolean isErrorType(SQLException ex, ErrorType errorType) {
        // We need to be specific for handling Invalid column errors, but otherwise we fall back to the
        // X/Open SQLstate code mapping.
        if (ErrorType.INVALID_COLUMN.equals(errorType)
                && INVALID_COLUMN_SQL_STATE.equals(ex.getSQLState())
                && INVALID_COLUMN_ERROR_CODE == ex.getErrorCode()) {
            return true;
        }
        return XOpenErrorMapping.isErrorType(ex, errorType);
    }
}
