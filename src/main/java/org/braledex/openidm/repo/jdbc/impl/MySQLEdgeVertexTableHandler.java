/*
 * Edge/vertex table handler for MySQL that keeps all inherited behaviour except ordering, which it
 * builds with MySQLOrderBy.
 */
package org.braledex.openidm.repo.jdbc.impl;

import java.util.function.Function;
import java.util.function.Supplier;

import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.repo.jdbc.TableHandler;

public class MySQLEdgeVertexTableHandler extends EdgeVertexTableHandler {
    MySQLEdgeVertexTableHandler(Function<String, TableHandler> tableHandlerProvider
            , MetricsCollector metricsCollector
            , Supplier<RelationshipResources> relationshipResources) {
        super(tableHandlerProvider, metricsCollector, relationshipResources);
    }

    @Override
    public OrderByFactory usingOrderBy() {
        // Each OrderBy built through this factory is a MySQLOrderBy.
        return MySQLOrderBy::new;
    }
}
