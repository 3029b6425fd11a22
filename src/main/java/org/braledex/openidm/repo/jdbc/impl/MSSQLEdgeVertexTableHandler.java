/*
 * Edge/vertex table handler for SQL Server that reuses the Oracle/DB2 behaviour and overrides only
 * result ordering and paged SELECT generation. Both overrides use MSSQLOrderBy, so ORDER BY
 * clauses produced through either path order rows the same way.
 */
package org.braledex.openidm.repo.jdbc.impl;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.braledex.json.JsonValue;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.repo.jdbc.TableHandler;

/**
 * MS SQL Server edge/vertex TableHandler.
 */
public class MSSQLEdgeVertexTableHandler extends OracleAndDB2EdgeVertexTableHandler {

    MSSQLEdgeVertexTableHandler(Function<String,TableHandler> tableHandlerProvider
            , MetricsCollector metricsCollector
            , Supplier<RelationshipResources> relationshipResources) {
        super(tableHandlerProvider, metricsCollector, relationshipResources);
    }

    @Override
    public OrderByFactory usingOrderBy() {
        // Each OrderBy built through this factory is an MSSQLOrderBy, which uses an explicit CASE
        // expression to place NULLs.
        return MSSQLOrderBy::new;
    }

    @Override
    public SQLBuilder getPaginationSelect(JsonValue queryParams, String bindPrefix, Map<String, Object> replacementTokens) {
        // The pagination select gets this handler's order-by factory, so its ORDER BY matches the
        // one used elsewhere by this handler.
        return new MSSQLPaginationSelect(queryParams, bindPrefix, replacementTokens, usingOrderBy());
    }
}
