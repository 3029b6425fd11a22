/*
 * Builds the relationship query branch in which the referenced vertices must match a query filter.
 * Instead of joining the edge table directly, joinOriginToEdge builds a sub-select of the filtered
 * referenced vertices inner-joined to their edges, then left-joins that sub-select to the origin
 * under the edge alias. The sub-select republishes every edge column under an "e_" prefixed name,
 * and the mapping handed to the superclass adds the same prefix, so the inherited join and select
 * logic reads the sub-select's columns. Filter and join binds all go into the stmtBinds map shared
 * with the superclass.
 */
package org.braledex.openidm.repo.jdbc.impl;

import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.braledex.json.JsonPointer;
import org.braledex.openidm.repo.jdbc.ColumnMapping;
import org.braledex.openidm.repo.jdbc.TableHandler;
import org.braledex.openidm.repo.util.Clause;
import org.braledex.openidm.repo.util.Clauses;
import org.braledex.openidm.util.RelationshipUtil;
import org.braledex.util.Pair;
import org.braledex.util.query.QueryFilter;

/**
 * Inner select builder for a relationship. Fetches vertex data by terms (query).
 */
class VertexEdgeVertexSQLBuilder extends VertexEdgeSQLBuilder {

    /**
     * Alias given to the superclass as its edge alias: an inner edge alias "rel" becomes
     * "vertex_rel", while "rel" itself names the edge table inside the sub-select.
     */
    private static final Function<String, String> vertexEdgeAlias = edgeAlias -> "vertex_" + edgeAlias;
    private static final String INNER_VERTEX_TABLE_ALIAS = "vertex_inner";

    /**
     * Renames a relationship column for use outside the sub-select: if the mapping gives "x" for a
     * field, the result is "e_x". The sub-select's column aliases and the superclass mapping both
     * use it, so the two names agree.
     */
    private static final BiFunction<Function<JsonPointer, String>, JsonPointer, String> outerRelationshipColumnMapping = (mapping, field) -> "e_" + mapping.apply(field);
    private final String innerEdgeAlias;

    private final Function<JsonPointer, String> relationshipColumnMapping;
    private final TableHandler vertexTableHandler;
    private final Function<JsonPointer, String> vertexColumnNameProvider;
    private final Function<JsonPointer, ColumnMapping.Type> vertexColumnTypeProvider;
    private final QueryFilter<JsonPointer> vertexQueryFilter;
    private final Map<String, Object> stmtBinds;

    VertexEdgeVertexSQLBuilder(String innerEdgeAlias,
                               RelationshipUtil.RepoEdgeJoinColumns originToEdgeJoinColumns,
                               Set<ColumnMapping> unionOfVertexSelectColumns,
                               String originVertexAlias,
                               TableHandler relationshipTableHandler,
                               Function<JsonPointer, String> relationshipColumnMapping,
                               String propertyBind,
                               String originResourceCollectionBind,
                               String referencedVertexResourceBind,
                               String referencedVertexResourceIdBind,
                               TableHandler originTableHandler,
                               String reversePropertyBind,
                               Map<String, Object> stmtBinds,
                               TableHandler vertexTableHandler,
                               Function<JsonPointer, String> vertexColumnNameProvider,
                               Function<JsonPointer, ColumnMapping.Type> vertexColumnTypeProvider,
                               QueryFilter<JsonPointer> vertexQueryFilter,
                               OriginColumnSelector originColumnSelector,
                               String isOriginFirstBind) {

        // The superclass gets the "e_" prefixed mapping, so every edge column it references
        // resolves against the sub-select's output columns rather than the raw edge table.
        super(vertexEdgeAlias.apply(innerEdgeAlias), originToEdgeJoinColumns, unionOfVertexSelectColumns, originVertexAlias, relationshipTableHandler,
                fieldPath -> outerRelationshipColumnMapping.apply(relationshipColumnMapping, fieldPath),
                propertyBind,
                originResourceCollectionBind,
                referencedVertexResourceBind,
                referencedVertexResourceIdBind,
                reversePropertyBind,
                stmtBinds, originTableHandler,
                vertexTableHandler,
                originColumnSelector,
                isOriginFirstBind
        );
        this.innerEdgeAlias = innerEdgeAlias;

        this.relationshipColumnMapping = relationshipColumnMapping;
        this.vertexTableHandler = vertexTableHandler;
        this.vertexColumnNameProvider = vertexColumnNameProvider;
        this.vertexColumnTypeProvider = vertexColumnTypeProvider;
        this.vertexQueryFilter = vertexQueryFilter;
        this.stmtBinds = stmtBinds;
    }

    @Override
    Runnable joinOriginToEdge(Clause joinOriginToEdgeClause, String edgeAlias) {
        // The sub-select, including the bind values its filter registers, is built now; only the
        // left join waits until the returned Runnable runs. Because it is a left join, origin rows
        // with no matching filtered vertex stay in the result with null edge columns.
        SQLBuilder refVertexJoinedToEdge = buildVertexJoinedToEdgeSql(innerEdgeAlias, relationshipColumnMapping);
        return () -> leftJoin(refVertexJoinedToEdge, edgeAlias).on(joinOriginToEdgeClause);
    }

    /*
     * Selects the filtered referenced vertices joined to their edges, exposing the edge columns
     * under the "e_" prefixed names.
     */
    private SQLBuilder buildVertexJoinedToEdgeSql(String edgeAlias,
                                                  Function<JsonPointer, String> relationshipColumnMapping) {
        // Starts from the vertex table's object-type select under alias vertex_inner, keyed by the
        // referenced-vertex resource id bind.
        SQLBuilder sqlBuilder = vertexTableHandler.renderObjectTypeSelect(referencedVertexResourceIdBind, INNER_VERTEX_TABLE_ALIAS);

        // The filter clause is built first but appended only after the edge join. Property lookups
        // use the vertex handler's property table, when it has one, under alias vertex_inner_prop,
        // and their binds are named from the referenced-vertex bind plus "_prop_".
        Clause filterClause = vertexTableHandler.buildQueryFilterClause(
                sqlBuilder,
                vertexQueryFilter,
                vertexColumnNameProvider,
                vertexColumnTypeProvider,
                field -> vertexTableHandler.getTableName(),
                field -> INNER_VERTEX_TABLE_ALIAS,
                field -> vertexTableHandler
                        .getPropertyTableName()
                        .map(propTable -> Pair.of(propTable, INNER_VERTEX_TABLE_ALIAS + "_prop")
                        ),
                referencedVertexResourceBind + "_prop_",
                stmtBinds);

        // Exposes every relationship column under its "e_" name so the outer query can read edge
        // data through the sub-select.
        relationshipTableHandler.getColumnMappings().keySet().forEach(fieldPath -> sqlBuilder
                .addColumn(
                        Clauses.col(edgeAlias, relationshipColumnMapping.apply(fieldPath)).toSQL(),
                        outerRelationshipColumnMapping.apply(relationshipColumnMapping, fieldPath)
                )
        );

        // An inner join, so vertices with no edge of this relationship drop out of the sub-select.
        sqlBuilder
                .join(relationshipTableHandler.getSchemaMainTableSql(), edgeAlias)
                .on(buildEdgeJoinToRefVertexClause(edgeAlias, relationshipColumnMapping));

        sqlBuilder.andWhere(filterClause);

        return sqlBuilder;
    }

    private Clause buildEdgeJoinToRefVertexClause(String edgeAlias,
                                                  Function<JsonPointer, String> relationshipColumnMapping) {
        // An edge matches only if it points at this inner vertex's id and its referenced
        // collection, reverse property, origin collection and origin property all equal the bound
        // values, which excludes edges of other relationships sharing the table.
        return Clauses.col(edgeAlias, relationshipColumnMapping.apply(originToEdgeColumns.vertexId))
                .eq(Clauses.col(INNER_VERTEX_TABLE_ALIAS, vertexTableHandler.getIdColumn().dbColName))
                .and(Clauses.col(edgeAlias, relationshipColumnMapping.apply(originToEdgeColumns.vertexCollection))
                        .eq(referencedVertexResourceBind, stmtBinds))
                .and(Clauses.col(edgeAlias, relationshipColumnMapping.apply(originToEdgeColumns.vertexPropertyName))
                        .eq(reversePropertyBind, stmtBinds))
                .and(Clauses.col(edgeAlias, relationshipColumnMapping.apply(originToEdgeColumns.originCollection))
                        .eq(originResourceCollectionBind, stmtBinds))
                .and(Clauses.col(edgeAlias, relationshipColumnMapping.apply(originToEdgeColumns.propertyName))
                        .eq(originPropertyBind, stmtBinds)
                );
    }
}
