package org.braledex.openidm.repo.jdbc.impl;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.braledex.json.JsonValue;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.repo.jdbc.TableHandler;

/**
 * The relationship graph handler of the databases without {@code LIMIT}/{@code OFFSET}, which page by row number.
 */
public class OracleAndDB2EdgeVertexTableHandler extends EdgeVertexTableHandler {

    OracleAndDB2EdgeVertexTableHandler(Function<String, TableHandler> tableHandlerProvider,
            MetricsCollector metricsCollector, Supplier<RelationshipResources> relationshipResources) {
        super(tableHandlerProvider, metricsCollector, relationshipResources);
    }

    @Override
    public SQLBuilder getPaginationSelect(JsonValue queryParams, String bindPrefix,
            Map<String, Object> replacementTokens) {
        return new OracleAndDB2PaginationSelect(queryParams, bindPrefix, replacementTokens, usingOrderBy(),
                this::isIdColumn);
    }
}
