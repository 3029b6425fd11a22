package org.braledex.openidm.repo.jdbc.impl;

import java.util.function.Function;
import java.util.function.Supplier;

import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.repo.jdbc.TableHandler;

/**
 * The name under which the dialect handlers extend {@link VertexEdgeTableHandler}: the same handler.
 */
public class EdgeVertexTableHandler extends VertexEdgeTableHandler {

    /**
     * Passes all three arguments on unchanged, so this handler behaves exactly like a
     * VertexEdgeTableHandler built from the same ones.
     */
    EdgeVertexTableHandler(Function<String, TableHandler> tableHandlerProvider, MetricsCollector metricsCollector,
            Supplier<RelationshipResources> relationshipResources) {
        super(tableHandlerProvider, metricsCollector, relationshipResources);
    }
}
