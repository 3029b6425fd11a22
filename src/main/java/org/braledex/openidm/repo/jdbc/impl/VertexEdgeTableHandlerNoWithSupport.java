package org.braledex.openidm.repo.jdbc.impl;

import java.util.function.Function;
import java.util.function.Supplier;

import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.repo.jdbc.TableHandler;

/**
 * Handler for queries that relate object resources together where WITH clause
 * is not supported.
 */
class VertexEdgeTableHandlerNoWithSupport extends VertexEdgeTableHandler {

    /**
     * Used for databases whose SQL has no WITH clause, so the origin select is inlined wherever
     * the parent would reference a named CTE.
     */
    VertexEdgeTableHandlerNoWithSupport(Function<String, TableHandler> tableHandlerProvider,
            MetricsCollector metricsCollector,
            Supplier<RelationshipResources> relationshipResourcesSupplier) {
        super(tableHandlerProvider, metricsCollector, relationshipResourcesSupplier);
    }

    // Without WITH support the builder is left unchanged.
    @Override
    SQLBuilder applyOriginSelectWithClause(OrderByFactory orderByFactory, SQLBuilder originSqlBuilder, SQLBuilder builder) {
        return builder;
    }

    // The origin select is used directly as a sub-select in the FROM clause.
    @Override
    void applyOriginSelectFromClause(SQLBuilder originSqlBuilder, SQLBuilder vertexSQLBuilder) {
        // The alias "originobj" names the inlined origin select, so outer clauses referring to
        // that alias resolve against this sub-select.
        vertexSQLBuilder.from(originSqlBuilder, "originobj");
    }
}
