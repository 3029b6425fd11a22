package org.braledex.openidm.repo.jdbc.impl;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.repo.jdbc.SQLExceptionHandler;

/**
 * A MySQL and MariaDB {@link GenericTableHandler}.
 */
public class MySQLGenericTableHandler extends GenericTableHandler {

    /**
     * All configuration goes to GenericTableHandler; only the ORDER BY factory is overridden.
     */
    MySQLGenericTableHandler(JsonValue tableConfig, String dbSchemaName, JsonValue queriesConfig,
            JsonValue commandsConfig, SQLExceptionHandler sqlExceptionHandler, MetricsCollector metricsCollector)
            throws InternalServerErrorException {
        super(tableConfig, dbSchemaName, queriesConfig, commandsConfig, sqlExceptionHandler, metricsCollector);
    }

    /**
     * Only the ORDER BY rendering differs: MySQL puts NULLs first when ascending, unlike the paging expects.
     */
    @Override
    public OrderByFactory usingOrderBy() {
        // Paginator's cookie conditions assume NULLs last when ascending; with the plain alias
        // order, rows holding NULL would land on the wrong side of a cookie.
        return MySQLOrderBy::new;
    }
}
