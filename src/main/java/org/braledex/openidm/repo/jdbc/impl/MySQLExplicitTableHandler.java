/*
 * Explicit-table handler for MySQL. The constructor passes every setting unchanged to
 * ExplicitTableHandler, so reads, writes and queries follow the inherited SQL. The one override
 * swaps in MySQLOrderBy as the factory for ORDER BY terms.
 */
package org.braledex.openidm.repo.jdbc.impl;

import java.util.Map;
import java.util.function.Supplier;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.openidm.crypto.CryptoService;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.repo.jdbc.SQLExceptionHandler;

/**
 * A MySQL {@link ExplicitTableHandler}.
 */
public class MySQLExplicitTableHandler extends ExplicitTableHandler {
    MySQLExplicitTableHandler(String tableName, Map<String, Object> mapping, String dbSchemaName,
            JsonValue queriesConfig, JsonValue commandsConfig, SQLExceptionHandler sqlExceptionHandler,
            Supplier<CryptoService> cryptoServiceAccessor, MetricsCollector metricsCollector)
            throws InternalServerErrorException {
        // Passes all settings through unchanged, so any configuration error from the parent
        // surfaces here as an InternalServerErrorException.
        super(tableName, mapping, dbSchemaName, queriesConfig, commandsConfig, sqlExceptionHandler,
                cryptoServiceAccessor, metricsCollector);
    };

    @Override
    public OrderByFactory usingOrderBy() {
        // Each OrderBy built through this factory is a MySQLOrderBy.
        return MySQLOrderBy::new;
    }
}
