/*
 * Builds the query branch for origin objects with no related objects: it takes its columns, tables
 * and binds from the shared union data and adds no edge join.
 */
package org.braledex.openidm.repo.jdbc.impl;

import org.braledex.openidm.repo.util.Clause;
import org.braledex.openidm.repo.util.Clauses;

/*
 * For entities that are not related to other entities.
 */
class VertexNullEdgeSQLBuilder extends VertexEdgeSQLBuilder {

    VertexNullEdgeSQLBuilder(VertexEdgeTableHandler.UnionSQLBuilderDataHolder unionData,
                             String originVertexAlias) {

        super(unionData.unionOfVertexSelectColumns,
                originVertexAlias,
                unionData.relationshipTableHandler,
                unionData.stmtBinds,
                unionData.originTableHandler);
    }

    @Override
    Runnable joinOriginToEdge(Clause joinOriginToEdgeClause,
                                      String edgeAlias) {
        // A no-op, so running the returned step leaves the query without any edge join.
        return () -> { };
    }

    @Override
    Clause buildOriginToEdgeJoinClause() {
        return Clauses.clause("");
    }
}
