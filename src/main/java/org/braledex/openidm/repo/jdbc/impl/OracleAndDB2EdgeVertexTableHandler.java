package org.braledex.openidm.repo.jdbc.impl;

import java.util.function.Function;
import java.util.function.Supplier;

import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.repo.jdbc.TableHandler;

/**
 * The relationship graph handler of Oracle and DB2, and the base of the MSSQL one.
 */
public class OracleAndDB2EdgeVertexTableHandler extends EdgeVertexTableHandler {

    OracleAndDB2EdgeVertexTableHandler(Function<String, TableHandler> tableHandlerProvider,
            MetricsCollector metricsCollector, Supplier<RelationshipResources> relationshipResources) {
        // All arguments are passed on unchanged; the relationship resources arrive as a Supplier
        // rather than a value.
        super(tableHandlerProvider, metricsCollector, relationshipResources);
    }
}
