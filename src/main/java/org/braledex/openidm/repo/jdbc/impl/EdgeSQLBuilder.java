package org.braledex.openidm.repo.jdbc.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.openidm.context.OriginResourceContext;
import org.braledex.openidm.repo.QueryConstants;
import org.braledex.openidm.repo.jdbc.ColumnMapping;
import org.braledex.openidm.repo.jdbc.TableHandler;
import org.braledex.openidm.repo.util.Clause;
import org.braledex.openidm.repo.util.Clauses;
import org.braledex.openidm.util.RelationshipUtil;
import org.braledex.util.Pair;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.query.QueryFilter;

/**
 * This builder builds the base SQL for an edge query. Subclasses can then further augment the query as appropriate.
 * Fields representing separate portions of the query (i.e., filters, tables, schema config) should be implemented
 * as functions. This permits each portion to be overridden in the subclass to represent differing operational
 * construction needs.
 */
class EdgeSQLBuilder {

    private final String relationshipResourceType;
    private final Long relationshipResourceTypeId;
    private final TableHandler relationshipTableHandler;
    private final QueryFilter<JsonPointer> clientSuppliedQueryFilter;
    private final OriginResourceContext originResourceContext;
    private final JsonValue params;
    private final Map<String, Object> stmtBinds;
    private final Function<String, TableHandler> tableHandlerProvider;
    private final Function<Boolean, String> refIdClause;
    private final Function<Boolean, String> refCollectionClause;
    final BiFunction<Boolean, String, Clause> refIdClauseWithAlias;
    final BiFunction<Boolean, String, Clause> refCollectionClauseWithAlias;

    /**
     * Constructs a new edge SQL builder. Most of the parameters are needed in most of the methods in the class.
     *
     * @param relationshipResourceType the relationship's resource type
     * @param relationshipResourceTypeId the relationship's resource type ID as defined in the respective table
     * @param relationshipTableHandler the relationship table handler
     * @param clientSuppliedQueryFilter the query filter supplied by the client
     * @param originResourceContext the representation of the origin resource as specified by the relationship type
     * @param params the query parameters passed by the client
     * @param stmtBinds the in-progress list of statement binds
     * @param tableHandlerProvider a function to look up and provide a table handler for a resource type
     */
    EdgeSQLBuilder(String relationshipResourceType, Long relationshipResourceTypeId,
                   TableHandler relationshipTableHandler,
                   QueryFilter<JsonPointer> clientSuppliedQueryFilter,
                   OriginResourceContext originResourceContext,
                   JsonValue params,
                   Map<String, Object> stmtBinds,
                   Function<String, TableHandler> tableHandlerProvider) {
        this.relationshipResourceType = relationshipResourceType;
        this.relationshipResourceTypeId = relationshipResourceTypeId;
        this.relationshipTableHandler = relationshipTableHandler;
        this.clientSuppliedQueryFilter = clientSuppliedQueryFilter;
        this.originResourceContext = originResourceContext;
        // Every later use of params, including the default table query parameters and filter
        // rendering, sees the union-adjusted paging values rather than the client's own.
        this.params = adjustPagingParamsForUnions(params);
        this.stmtBinds = stmtBinds;
        this.tableHandlerProvider = tableHandlerProvider;
        // The referenced resource is always the member opposite the origin: when the origin is
        // first, the ref columns are the second resource's id and collection, and the reverse. A
        // missing column mapping fails here with a NullPointerException when the function is
        // applied, not at construction.
        this.refIdClause = originFirst -> originFirst
                ? relationshipTableHandler.getColumnMappings().get(RelationshipUtil.REPO_FIELD_SECOND_RESOURCE_ID_PTR).dbColName
                : relationshipTableHandler.getColumnMappings().get(RelationshipUtil.REPO_FIELD_FIRST_RESOURCE_ID_PTR).dbColName;
        this.refCollectionClause = originFirst -> originFirst
                ? relationshipTableHandler.getColumnMappings().get(RelationshipUtil.REPO_FIELD_SECOND_RESOURCE_COLLECTION_PTR).dbColName
                : relationshipTableHandler.getColumnMappings().get(RelationshipUtil.REPO_FIELD_FIRST_RESOURCE_COLLECTION_PTR).dbColName;
        // These aliased variants are package visible so subclasses can build join conditions
        // against the same columns the core select returns.
        this.refIdClauseWithAlias = (originFirst, alias) -> Clauses.col(alias, refIdClause.apply(originFirst));
        this.refCollectionClauseWithAlias = (originFirst, alias) -> Clauses.col(alias, refCollectionClause.apply(originFirst));
    }

    /**
     * Adjusts the paged results parameters to accommodate the fact that
     * the limit parameter is duplicated into the subclause for the user
     * that is applied to each subquery. If there are multiple subqueries,
     * this causes the limiter to be applied for every subquery, but it must
     * be applied once at the top level when the full results are compiled.
     * Thus, increase the limiter here to the requested offset plus page size
     * and do the limiting at the end of query evaluation.
     *
     * @param queryParams the client request query parameters
     * @return the adjusted query parameters
     */
    @VisibleForTesting
    static JsonValue adjustPagingParamsForUnions(JsonValue queryParams) {
        // If the client did not specify a positive offset, keep the parameters unchanged.
        Integer offsetParam = queryParams.get(QueryConstants.PAGED_RESULTS_OFFSET).asInteger();
        // A null offset, zero or a negative value returns the caller's object unchanged; only a
        // positive offset produces a copy.
        if (null != offsetParam && offsetParam > 0) {
            // A missing page size counts as unbounded, so a request with offset 20 and no page
            // size lets each subquery fetch up to Integer.MAX_VALUE rows.
            int pageSizeParam = queryParams.get(QueryConstants.PAGE_SIZE).defaultTo(Integer.MAX_VALUE).asInteger();
            // Add the page size to the client-requested offset and,
            // of course, limit the total result to the max Integer value.
            pageSizeParam = Math.min(pageSizeParam, Integer.MAX_VALUE - offsetParam);
            // The adjusted values go into a fresh object so the client's parameter map is left as
            // it was.
            JsonValue updatedParams = JsonValue.json(JsonValue.object());
            updatedParams.asMap().putAll(queryParams.asMap());
            // Remove the offset limit for the subqueries.
            updatedParams.put(QueryConstants.PAGED_RESULTS_OFFSET, 0);
            // Allow the subqueries to grab enough records to cover the requested results (offset and size).
            updatedParams.put(QueryConstants.PAGE_SIZE, offsetParam + pageSizeParam);
            return updatedParams;
        }

        return queryParams;
    }

    /**
     * Builds the edge SQL for the appropriate direction (i.e., origin resource as first or second).
     *
     * @param relationshipTableAlias the edge/relationship table alias to use in the query
     * @param asOriginFirst whether to select edges where the origin resource is the first member of the relationship
     * @param bindPrefix a prefix to use in binds to ensure uniqueness
     * @return the {@link SQLBuilder} representing the query
     */
    SQLBuilder buildEdgeSQL(String relationshipTableAlias, boolean asOriginFirst, String bindPrefix) {
        // An empty mapping set means no column types or not-null flags are registered, so every
        // field falls back to the STRING type and nullable; the relationship table serves as both
        // edge and vertex here.
        FieldReferenceProvider fieldReferenceProvider
                = getFieldReferenceProvider(Collections.emptySet(), relationshipTableAlias, relationshipTableAlias,
                                            relationshipTableHandler, asOriginFirst);
        SQLBuilder sqlBuilder = buildCoreSelect(fieldReferenceProvider, relationshipTableAlias,
                                                asOriginFirst, bindPrefix);
        // The client filter is applied after the core select, so it narrows edges already scoped
        // to the origin resource.
        applyUserQueryFilter(sqlBuilder, fieldReferenceProvider, relationshipTableHandler, bindPrefix);
        return sqlBuilder;
    }

    OriginResourceContext getOriginResourceContext() {
        return originResourceContext;
    }

    Map<String, Object> getStmtBinds() {
        return stmtBinds;
    }

    TableHandler getTableHandler(String resourceCollection) {
        return tableHandlerProvider.apply(resourceCollection);
    }

    /**
     * Renders the core, common SQL expression needed to render all types of edges/reference queries.
     *
     * @param fieldReferenceProvider the field reference provider to construct the query parts
     * @param relationshipTableAlias the edge/relationship table alias to use in the query
     * @param asOriginFirst whether to select edges where the origin resource is the first member of the relationship
     * @param bindPrefix a prefix to use in binds to ensure uniqueness
     * @return an initial {@link SQLBuilder} representing the edge query not yet restricted by a client query filter
     */
    SQLBuilder buildCoreSelect(FieldReferenceProvider fieldReferenceProvider,
                               String relationshipTableAlias, boolean asOriginFirst,
                               String bindPrefix) {
        // Default table parameters are taken from the adjusted params, so paging in the generated
        // SQL follows the union-widened limits.
        relationshipTableHandler.getTableQueries().setDefaultParamsFromParamMap(relationshipResourceType,
                                                                                relationshipResourceTypeId, params.asMap());
        // Edge columns are selected with an "edge_" prefix so they can be told apart from the
        // "vertex_" columns added in the same row by the vertex builder.
        Function<JsonPointer, String> columnsToSelectProvider = field -> "edge_" + relationshipTableHandler
                .getColumnMappings().get(field).dbColName;
        // The relationship filter fixes the origin collection, id and property for the chosen
        // direction before any client filter is added.
        SQLBuilder sqlBuilder = relationshipTableHandler
                .renderQueryFilter(buildRelationshipQueryFilter(asOriginFirst),
                                   relationshipTableAlias,                                              // root table
                                   fieldReferenceProvider.getTableHandlerProvider(),                    // get table handler
                                   columnsToSelectProvider,                                             // get columns to select
                                   fieldReferenceProvider.getColumnNameProvider(),                      // get column name
                                   fieldReferenceProvider.getColumnTypeProvider(),                      // get column type
                                   fieldReferenceProvider.getColumnIsNotNullProvider(),                 // get column is not null
                                   fieldReferenceProvider.getMainTableNameProvider(),                   // get main table
                                   fieldReferenceProvider.getMainTableAliasProvider(),                  // get main table alias
                                   fieldReferenceProvider.getPropTableNameProvider(),                   // get prop table
                                   "edge_" + bindPrefix, stmtBinds, params);
        // The referenced resource's id and collection are exposed under fixed aliases whichever
        // direction was queried, so results from both directions line up in a union.
        sqlBuilder.addColumn(refIdClauseWithAlias.apply(asOriginFirst, relationshipTableAlias).toSQL(),
                             "edge_refResourceId");
        sqlBuilder.addColumn(refCollectionClauseWithAlias.apply(asOriginFirst, relationshipTableAlias).toSQL(),
                             "edge_refResourceCollection");
        return sqlBuilder;
    }

    /**
     * Applies the client supplied query filter to the SQLBuilder.
     *
     * @param sqlBuilder the builder to adjust and return
     * @param fieldReferenceProvider the field reference provider
     * @param queryTableHandler the query table handler
     * @param bindPrefix the prefix to use for prepared statement binds
     * @return the SQL builder representing the fully-formed query
     */
    SQLBuilder applyUserQueryFilter(SQLBuilder sqlBuilder,
                                   FieldReferenceProvider fieldReferenceProvider,
                                   TableHandler queryTableHandler,
                                   String bindPrefix) {
        // A null or always-true filter adds nothing, and the builder comes back unchanged.
        if (null != clientSuppliedQueryFilter && !clientSuppliedQueryFilter.equals(QueryFilter.alwaysTrue())) {
            return queryTableHandler.applyQueryFilter(sqlBuilder, clientSuppliedQueryFilter,
                    fieldReferenceProvider.getColumnNameProvider(),                             // get column name
                    fieldReferenceProvider.getColumnTypeProvider(),                             // get column type
                    fieldReferenceProvider.getMainTableNameProvider(),                          // get main table
                    fieldReferenceProvider.getMainTableAliasProvider(),                         // get main table alias
                    fieldReferenceProvider.getPropTableNameProvider(),                          // get prop table
                    "user" + bindPrefix, getStmtBinds());
        }
        return sqlBuilder;
    }

    /**
     * Provides a {@link FieldReferenceProvider} for building the fields in a given query.
     *
     * @param allColumnMappings the collection of all relationship-related columns defined in the reference vertex
     *                          resource collection mapping
     * @param relationshipTableAlias the relationship table alias
     * @param vertexTableAlias the vertex table alias
     * @param vertexTableHandler the vertex table handler
     * @param asOriginFirst whether to select edges where the origin resource is the first member of the relationship
     * @return the field reference provider
     */
    FieldReferenceProvider getFieldReferenceProvider(Collection<ColumnMapping> allColumnMappings,
                                                     String relationshipTableAlias,
                                                     String vertexTableAlias,
                                                     TableHandler vertexTableHandler,
                                                     boolean asOriginFirst) {
        return new FieldReferenceProvider(allColumnMappings, relationshipTableAlias, relationshipTableHandler,
                                          vertexTableAlias, vertexTableHandler, asOriginFirst);
    }

    /**
     * Provides various functions to be used in the mapping portions of the query.
     * The initial constructor will initialize all the collection mapping references.
     */
    final class FieldReferenceProvider {
        // Contains all the columns potentially joined by the union of portions of the query.
        private final Map<JsonPointer, String> columnNameProvider = new HashMap<>();
        private final Map<JsonPointer, ColumnMapping.Type> columnTypeProvider = new HashMap<>();
        private final Map<JsonPointer, Boolean> columnIsNotNullProvider = new HashMap<>();
        private final Map<JsonPointer, String> mainTableNameProvider = new HashMap<>();
        private final Map<JsonPointer, String> mainTableAliasProvider = new HashMap<>();
        private final Map<JsonPointer, String> propTableNameProvider = new HashMap<>();
        private final Map<JsonPointer, String> propTableAliasProvider = new HashMap<>();

        private final String vertexTableAlias;
        private final TableHandler vertexTableHandler;

        private FieldReferenceProvider(Collection<ColumnMapping> allColumnMappings,
                                       String relationshipTableAlias,
                                       TableHandler relationshipTableHandler,
                                       String vertexTableAlias,
                                       TableHandler vertexTableHandler,
                                       boolean asOriginFirst) {
            this.vertexTableAlias = vertexTableAlias;
            this.vertexTableHandler = vertexTableHandler;
            allColumnMappings.forEach(mapping -> {
                this.columnTypeProvider.put(mapping.objectColPointer, mapping.dbColType);
                this.columnIsNotNullProvider.put(mapping.objectColPointer, mapping.dbColIsNotNull);
            });
            vertexTableHandler.getColumnMappings().values().forEach(columnMapping -> {
                this.columnNameProvider.put(columnMapping.objectColPointer, columnMapping.dbColName);
                this.mainTableNameProvider.put(columnMapping.objectColPointer, vertexTableHandler.getTableName());
                this.mainTableAliasProvider.put(columnMapping.objectColPointer, vertexTableAlias);
                if (vertexTableHandler.getPropertyTableName().isPresent()) {
                    this.propTableNameProvider.put(columnMapping.objectColPointer, vertexTableHandler.getPropertyTableName().get());
                    // The property table alias is the property table name with a "p" prefix.
                    this.propTableAliasProvider.put(columnMapping.objectColPointer, "p" + vertexTableHandler.getPropertyTableName().get());
                }
            });
            relationshipTableHandler.getColumnMappings().values().forEach(columnMapping -> {
                this.columnNameProvider.put(columnMapping.objectColPointer, columnMapping.dbColName);
                this.mainTableNameProvider.put(columnMapping.objectColPointer, relationshipTableHandler.getTableName());
                this.mainTableAliasProvider.put(columnMapping.objectColPointer, relationshipTableAlias);
                if (relationshipTableHandler.getPropertyTableName().isPresent()) {
                    this.propTableNameProvider.put(columnMapping.objectColPointer, relationshipTableHandler.getPropertyTableName().get());
                    this.propTableAliasProvider.put(columnMapping.objectColPointer, "p" + relationshipTableHandler.getPropertyTableName().get());
                }
            });

            // Add fields for the fields that cannot use identifiers in the value clause
            this.columnNameProvider.put(RelationshipUtil.REF_RESOURCE_ID_PTR, refIdClause.apply(asOriginFirst));
            this.mainTableNameProvider.put(RelationshipUtil.REF_RESOURCE_ID_PTR, relationshipTableHandler.getTableName());
            this.mainTableAliasProvider.put(RelationshipUtil.REF_RESOURCE_ID_PTR, relationshipTableAlias);

            this.columnNameProvider.put(RelationshipUtil.REF_RESOURCE_COLLECTION_PTR, refCollectionClause.apply(asOriginFirst));
            this.mainTableNameProvider.put(RelationshipUtil.REF_RESOURCE_COLLECTION_PTR, relationshipTableHandler.getTableName());
            this.mainTableAliasProvider.put(RelationshipUtil.REF_RESOURCE_COLLECTION_PTR, relationshipTableAlias);

            // The reference revision comes from the vertex table's revision column; the vertex
            // handler must map that pointer or construction throws a NullPointerException.
            this.columnNameProvider.put(RelationshipUtil.REFERENCE_RESOURCE_REV_PTR,
                                        vertexTableHandler.getColumnMappings().get(RelationshipUtil.FIELD_CONTENT_REVISION_PTR).dbColName);
            this.mainTableNameProvider.put(RelationshipUtil.REFERENCE_RESOURCE_REV_PTR, vertexTableHandler.getTableName());
            this.mainTableAliasProvider.put(RelationshipUtil.REFERENCE_RESOURCE_REV_PTR, vertexTableAlias);
        }

        Function<JsonPointer, TableHandler> getTableHandlerProvider() {
            return field -> {
                // Only the fixed edge fields resolve to the relationship table; every other field,
                // including unknown ones, is treated as a vertex field.
                if (RelationshipUtil.EDGE_FIELDS.contains(field)) { return relationshipTableHandler; } else { return vertexTableHandler; }
            };
        }

        Function<JsonPointer, String> getColumnNameProvider() {
            // Unmapped fields give null here, unlike the other providers, which fall back to
            // defaults.
            return columnNameProvider::get;
        }

        Function<JsonPointer, ColumnMapping.Type> getColumnTypeProvider() {
            return field ->  Optional.ofNullable(columnTypeProvider.get(field)).orElse(ColumnMapping.Type.STRING);
        }

        Function<JsonPointer, Boolean> getColumnIsNotNullProvider() {
            return field -> Optional.ofNullable(columnIsNotNullProvider.get(field)).orElse(false);
        }

        Function<JsonPointer, String> getMainTableNameProvider() {
            return field -> Optional.ofNullable(mainTableNameProvider.get(field))
                    .orElse(vertexTableHandler.getTableName());
        }

        Function<JsonPointer, String> getMainTableAliasProvider() {
            return field -> Optional.ofNullable(mainTableAliasProvider.get(field))
                    .orElse(vertexTableAlias);
        }

        Function<JsonPointer, Optional<Pair<String, String>>> getPropTableNameProvider() {
            return field -> {
                // Fields with no registered property table fall back to the vertex property table
                // under the vertex alias, or to none if the vertex has no property table.
                if (null == propTableNameProvider.get(field)) {
                    return vertexTableHandler.getPropertyTableName().isPresent()
                            ? Optional.of(Pair.of(vertexTableHandler.getPropertyTableName().get(), vertexTableAlias))
                            : Optional.empty();
                }
                return Optional.of(Pair.of(propTableNameProvider.get(field), propTableAliasProvider.get(field)));
            };
        }
    }

    /**
     * Creates the "inner" query filter applied against the relationship table. This query filter is a fixed
     * query filter based on the current origin resource context and direction. It will always scope the query,
     * whether by origin as first or second handling.
     *
     * @param asOriginFirst whether to select edges where the origin resource is the first member of the relationship
     * @return the constructed relationship query filter
     */
    private QueryFilter<JsonPointer> buildRelationshipQueryFilter(boolean asOriginFirst) {
        String originResourceId = originResourceContext.getOriginResourceId();
        String originResourceCollection = originResourceContext.getOriginResourceCollection();
        String originResourceProperty = originResourceContext.getOriginResourceProperty();
        // Both branches match on collection, id and property name, so the edge must belong to this
        // exact property of the origin resource, not just to the resource.
        return asOriginFirst
                ? QueryFilter.and(
                        QueryFilter.equalTo(RelationshipUtil.REPO_FIELD_FIRST_RESOURCE_COLLECTION_PTR, originResourceCollection),
                        QueryFilter.equalTo(RelationshipUtil.REPO_FIELD_FIRST_RESOURCE_ID_PTR, originResourceId),
                        QueryFilter.equalTo(RelationshipUtil.REPO_FIELD_FIRST_PROPERTY_NAME_PTR, originResourceProperty))
                : QueryFilter.and(
                        QueryFilter.equalTo(RelationshipUtil.REPO_FIELD_SECOND_RESOURCE_COLLECTION_PTR, originResourceCollection),
                        QueryFilter.equalTo(RelationshipUtil.REPO_FIELD_SECOND_RESOURCE_ID_PTR, originResourceId),
                        QueryFilter.equalTo(RelationshipUtil.REPO_FIELD_SECOND_PROPERTY_NAME_PTR, originResourceProperty));
    }
}
