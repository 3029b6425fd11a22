package org.braledex.openidm.repo.jdbc.impl;

import java.sql.Connection;
import java.util.Collection;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.context.OriginResourceContext;
import org.braledex.openidm.repo.jdbc.ColumnMapping;
import org.braledex.openidm.repo.jdbc.TableHandler;
import org.braledex.openidm.repo.util.Clause;
import org.braledex.openidm.repo.util.Clauses;
import org.braledex.openidm.util.RelationshipUtil;
import org.braledex.util.query.QueryFilter;

/**
 * Extends the basic edge SQL building capability and includes vertex columns in the query.
 */
class EdgeVertexSQLBuilder extends EdgeSQLBuilder {
    private final BiFunction<Boolean, String, Clause> refPropertyClauseWithAlias;
    private final Map<ColumnMapping, TableHandler> allVertexColumns;

    /**
     * Constructs a new edge vertex SQL builder. Most of the parameters are needed in most of the methods in the class.
     *
     * @param relationshipResourceType the relationship's resource type
     * @param relationshipResourceTypeId the relationship's resource type ID as defined in the respective table
     * @param relationshipTableHandler the relationship table handler
     * @param clientSuppliedQueryFilter the query filter supplied by the client
     * @param allVertexColumns all the columns for all the resource relationships defined on the resource
     * @param originResourceContext the representation of the origin resource as specified by the relationship type
     * @param params the query parameters passed by the client
     * @param stmtBinds the in-progress list of statement binds
     * @param tableHandlerProvider a function to look up and provide a table handler for a resource type
     */
    EdgeVertexSQLBuilder(String relationshipResourceType, Long relationshipResourceTypeId,
                         TableHandler relationshipTableHandler,
                         QueryFilter<JsonPointer> clientSuppliedQueryFilter,
                         Map<ColumnMapping, TableHandler> allVertexColumns,
                         OriginResourceContext originResourceContext,
                         JsonValue params,
                         Map<String, Object> stmtBinds,
                         Function<String, TableHandler> tableHandlerProvider) {
        super(relationshipResourceType, relationshipResourceTypeId, relationshipTableHandler, clientSuppliedQueryFilter,
              originResourceContext, params, stmtBinds, tableHandlerProvider);
        this.allVertexColumns = allVertexColumns;
        Map<JsonPointer, ColumnMapping> columnMappings = relationshipTableHandler.getColumnMappings();
        // The property column is taken from the member opposite the origin, matching the direction
        // used for the ref id and collection columns.
        this.refPropertyClauseWithAlias = (originFirst, alias) -> Clauses.col(alias, originFirst
                ? columnMappings.get(RelationshipUtil.REPO_FIELD_SECOND_PROPERTY_NAME_PTR).dbColName
                : columnMappings.get(RelationshipUtil.REPO_FIELD_FIRST_PROPERTY_NAME_PTR).dbColName);
    }

    /**
     * Builds the edge vertex SQL for the appropriate direction (i.e., origin resource as first or second).
     * This is used to build specifically the edges of one vertex to another. This adds
     * the vertex columns to return to the initial core query.
     *
     * @param relationshipTableAlias the edge/relationship table alias
     * @param vertexTableAlias the vertex table alias
     * @param vertexResourceCollection the vertex resource collection (e.g., managed/user)
     * @param vertexPrivilegeQueryFilter the query filter applied per the related resource collection privileges
     * @param asOriginFirst whether to select edges where the origin resource is the first member of the relationship
     * @param bindPrefix a prefix to use in binds to ensure uniqueness
     * @param connection a connection to retrieve the vertex object type ID from
     * @return the {@link SQLBuilder} reference
     * @throws ResourceException if there is an issue retrieving the vertex object type ID
     */
    SQLBuilder buildEdgeVertexSQL(String relationshipTableAlias, String vertexTableAlias,
                                  String vertexResourceCollection,
                                  QueryFilter<JsonPointer> vertexPrivilegeQueryFilter,
                                  boolean asOriginFirst,
                                  String bindPrefix,
                                  Connection connection) throws ResourceException {
        TableHandler vertexTableHandler = getTableHandler(vertexResourceCollection);
        FieldReferenceProvider fieldReferenceProvider
                = getFieldReferenceProvider(allVertexColumns.keySet(), relationshipTableAlias, vertexTableAlias,
                                            vertexTableHandler, asOriginFirst);
        SQLBuilder sqlBuilder = buildCoreSelect(fieldReferenceProvider, relationshipTableAlias,
                                                asOriginFirst, bindPrefix);
        // Bind names are built from the vertex alias, so each subquery needs its own vertex alias
        // to keep its collection bind apart in the shared map.
        String vertexResourceTypeBind = vertexTableAlias + "otype";
        Long vertexResourceTypeId = vertexTableHandler.getObjectTypeId(vertexResourceCollection, connection);
        Map<String, Object> stmtBinds = getStmtBinds();
        stmtBinds.put(vertexResourceTypeBind, vertexResourceCollection);
        // The vertex row is joined on both id and collection, so ids that repeat across
        // collections do not match the wrong vertex.
        Clause joinOnClause = refIdClauseWithAlias.apply(asOriginFirst, relationshipTableAlias)
                .eq(Clauses.col(vertexTableAlias, vertexTableHandler.getIdColumn().dbColName))
                .and(refCollectionClauseWithAlias.apply(asOriginFirst, relationshipTableAlias)
                             .eq(vertexResourceTypeBind, stmtBinds));

        // With a reverse property name, an edge must also name that property on the referenced
        // side, which drops edges created through a different property on the same vertex.
        if (getOriginResourceContext().getReferenceReversePropertyName().isPresent()) {
            stmtBinds.put(bindPrefix + "prop", getOriginResourceContext().getReferenceReversePropertyName().get());
            joinOnClause = joinOnClause.and(
                    refPropertyClauseWithAlias.apply(asOriginFirst, relationshipTableAlias)
                            .eq(bindPrefix + "prop", stmtBinds));
        }

        // The join has to exist before vertex columns and the privilege filter refer to the vertex
        // alias.
        vertexTableHandler.renderJoin(sqlBuilder, vertexTableAlias, joinOnClause, vertexResourceTypeId, stmtBinds);
        addVertexColumns(vertexTableHandler, vertexTableAlias, allVertexColumns, sqlBuilder);

        // Apply the resource collection-constraint query filter from the vertex resource collection privileges, if any.
        if (null != vertexPrivilegeQueryFilter && !QueryFilter.alwaysTrue().equals(vertexPrivilegeQueryFilter)) {
            sqlBuilder = vertexTableHandler.applyQueryFilter(sqlBuilder, vertexPrivilegeQueryFilter,
                                                             vertexTableAlias,
                                                             "priv" + bindPrefix, stmtBinds);
        }

        // Apply the client supplied query filter
        sqlBuilder = applyUserQueryFilter(sqlBuilder, fieldReferenceProvider, vertexTableHandler, bindPrefix);

        return sqlBuilder;
    }

    /**
     * Adds all the columns comprising the collected columns from the related vertexes associated with the reference
     * collection (to allow for cross-collection join queries). However, this filters out the columns not relevant
     * to the resource collection associated with this query.
     *
     * @param vertexTableHandler the table handler reference
     * @param vertexTableAlias the vertex table alias
     * @param unionOfVertexSelectColumns a union of all the columns to select across all columns on all resource collections
     * @param query the in-progress {@link SQLBuilder}
     */
    private void addVertexColumns(TableHandler vertexTableHandler,
                                  String vertexTableAlias,
                                  Map<ColumnMapping, TableHandler> unionOfVertexSelectColumns,
                                  SQLBuilder query) {
        // Columns are matched by database column name, not by mapping identity.
        Collection<ColumnMapping> vertexColumnMappings = vertexTableHandler.getColumnMappings().values();

        // Denormalize the set of all columns. That is, for the columns that do not apply to this resource collection
        // put some sort of empty value in.
        for (Map.Entry<ColumnMapping, TableHandler> entry : unionOfVertexSelectColumns.entrySet()) {
            ColumnMapping column = entry.getKey();
            // Each subquery selects the same full column set, which a union needs. A column this
            // collection lacks becomes an empty typed value produced by the handler that owns it,
            // under the same "vertex_" alias.
            boolean doesNotContainColumn = vertexColumnMappings.stream()
                    .noneMatch(cm -> cm.dbColName.equals(column.dbColName));
            if (doesNotContainColumn) {
                TableHandler tableHandler = entry.getValue();
                query.addColumn(tableHandler.getEmptyValueForColumn(column.dbColType),
                                "vertex_" + column.dbColName);
            } else {
                query.addColumn(vertexTableHandler.getValueForColumn(column.dbColType,
                                                                     vertexTableAlias + "." + column.dbColName),
                                "vertex_" + column.dbColName);
            }
        }
    }
}
