package org.braledex.openidm.repo.jdbc.impl;

import static java.util.Collections.singletonList;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.ResourcePath.resourcePath;
import static org.braledex.json.resource.Responses.newResourceResponse;
import static org.braledex.openidm.repo.jdbc.ErrorType.INVALID_COLUMN;
import static org.braledex.openidm.util.JsonUtil.isEncrypted;
import static org.braledex.openidm.util.JsonUtil.parseStringified;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.monitoring.api.instrument.Tags;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.metrics.Timer;
import org.braledex.openidm.repo.jdbc.ColumnMapping;
import org.braledex.openidm.repo.jdbc.TableHandler;
import org.braledex.openidm.repo.jdbc.impl.query.QueryInfo;
import org.braledex.openidm.repo.jdbc.impl.query.TableQueries;
import org.braledex.openidm.repo.util.RelationshipSchemaContext;
import org.braledex.openidm.repo.util.TokenHandler;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.query.QueryFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource and query handler that handles a single original resource from a relationship graph.
 * This type accesses the original resource specified and delivers the requested relationships.
 */
public class GraphTableHandler extends AbstractGraphTableHandler {

    private final static Logger logger = LoggerFactory.getLogger(GraphTableHandler.class);

    /**
     * One shared joiner for every relationship that is not expanded or has no resource container;
     * it joins only to the edge table, so no vertex columns are selected.
     */
    private final static List<VertexJoiner> NO_OP_VERTEX_JOINERS = singletonList(new OriginToEdgeJoiner());

    /**
     * Starting value for folding the vertex builders together; it is replaced by the first real
     * builder and is returned as-is, producing empty SQL, only when no relationship field was
     * requested.
     */
    private static final SQLBuilder NO_OP_SQL_BUILDER =
            new SQLBuilder(OrderByFactory.NO_NULL_HANDLING_ORDER_BY_FACTORY) {
                @Override
                public String toSQL() {
                    return "";
                }
            };

    static final String OBJECT_ID = "objectid";
    static final String PROP_NAME = "propname";
    private static final String PROPERTIES = "properties";
    private static final String REPO_PREFIX = "repo/";
    static final String ORIGIN_ALIAS_PREFIX = "o_";
    private static final String ORIGIN_ALIAS = "originobj";

    /**
     * Joiner that joins from origin table to relationship edge table only. Special case of no-op joins for
     * relationship fields that are not to be expanded.
     */
    private static class OriginToEdgeJoiner implements VertexJoiner {

        @Override
        public VertexEdgeSQLBuilder getVertexEdgeSQLBuilder(
                int edgeJoinCount, UnionSQLBuilderDataHolder unionData,
                SQLBuilder originVertexInnerSelectBuilder, String originVertexAlias,
                String originResourceCollectionBind, String propertyBind) {
            return new VertexEdgeSQLBuilder(
                    unionData.unionOfVertexSelectColumns, originVertexInnerSelectBuilder, originVertexAlias,
                    unionData.originSelectColumns, propertyBind, originResourceCollectionBind, unionData.originTableHandler);
        }
    }

    /**
     * Joiner that joins from origin table to relationship edge, then based on resource container to the referred to
     * resource table.
     */
    private class OriginToEdgeToReferredToVertexJoiner implements VertexJoiner {

        private final TableHandler vertexTableHandler;
        private String resourceContainer;

        OriginToEdgeToReferredToVertexJoiner(String resourceContainer) {

            this.resourceContainer = resourceContainer;

            // Resource containers may carry a "repo/" prefix while table handlers are looked up
            // without it, for example "repo/managed/user" becomes "managed/user". The bind value
            // keeps the full container.
            String cachedContainer = resourceContainer.startsWith(REPO_PREFIX) ?
                    resourceContainer.substring(REPO_PREFIX.length()) : resourceContainer;
            this.vertexTableHandler = tableHandlerProvider.apply(cachedContainer);
        }

        @Override
        public VertexEdgeSQLBuilder getVertexEdgeSQLBuilder(
                int edgeJoinCount, UnionSQLBuilderDataHolder unionData,
                SQLBuilder originVertexInnerSelectBuilder, String originVertexAlias,
                String originResourceCollectionBind, String propertyBind) {
            // The suffix is the count of builders created so far, so each resource-container join
            // gets its own bind name, for example vertexResourceBind_0 and vertexResourceBind_2.
            String vertexResourceBind = "vertexResourceBind_" + edgeJoinCount;
            unionData.stmtBinds.put(vertexResourceBind, resourceContainer);
            return new VertexEdgeSQLBuilder(
                    unionData.unionOfVertexSelectColumns, originVertexInnerSelectBuilder, originVertexAlias,
                    unionData.originSelectColumns, propertyBind, originResourceCollectionBind, vertexResourceBind,
                    vertexTableHandler);
        }
    }

    /**
     * Interface for building vertex and edge joins for different scenarios.
     */
    interface VertexJoiner {
        /**
         * @param edgeJoinCount number of previous edge joins. Used for unique bind names in SQL.
         * @param unionData holder for state needed by joins during building of the entire SQL statement.
         * @param originVertexInnerSelectBuilder inner select builder of the origin vertex.
         * @param originVertexAlias alias for the origin vertex, referenced by the edge join.
         * @param originResourceCollectionBind name of SQL statement bind param for the origin resource id.
         * @param propertyBind name of SQL statement bind param for the relationship property to join on.
         * @return a {@link VertexEdgeSQLBuilder} that builds the join SQL.
         */
        VertexEdgeSQLBuilder getVertexEdgeSQLBuilder(int edgeJoinCount, UnionSQLBuilderDataHolder unionData,
                SQLBuilder originVertexInnerSelectBuilder, String originVertexAlias,
                String originResourceCollectionBind, String propertyBind);
    }

    /**
     * In memory merge data structure for relationship values, keyed by relationship id.
     */
    private static class RelationshipMergeSet {

        /**
         * Insertion order is kept so relationships are emitted in the order the rows arrived.
         */
        private final Map<String, JsonValue> data = new LinkedHashMap<>();

        /**
         * Returns true only for the first value with a given relationship id. A later duplicate
         * merges its top-level keys into the stored value, overwriting keys already present, and
         * returns false. A value without _refProperties._id fails the required() check.
         */
        boolean add(JsonValue valueToAdd) {
            String relationshipId = valueToAdd.get("_refProperties").required().get("_id").required().asString();
            // check to see if relationship has been added
            JsonValue previous = data.get(relationshipId);
            if (null != previous) {
                // relationship exists, add any new properties and return false
                previous.asMap().putAll(valueToAdd.asMap());
                return false;
            } else {
                // no relationship yet, add and return true
                data.put(relationshipId, valueToAdd);
                return true;
            }
        }

        List<Object> asList() {
            return data.values().stream().map(JsonValue::getObject).collect(Collectors.toList());
        }

        void clear() {
            data.clear();
        }
    }

    private final Function<String, TableHandler> tableHandlerProvider;
    private final MetricsCollector metricsCollector;

    /**
     * Holder for all data needed by different joins and services during building of the overall SQL statement.
     */
    private final class UnionSQLBuilderDataHolder {
        final Map<String, Object> stmtBinds = new LinkedHashMap<>();
        final Map<String, String> orderByAliases = new LinkedHashMap<>();
        final Map<String, Boolean> outerSortOrders = new LinkedHashMap<>();
        final List<ColumnMapping> originSelectColumns;
        final Set<ColumnMapping> unionOfVertexSelectColumns;
        final TableHandler originTableHandler;

        private UnionSQLBuilderDataHolder(TableHandler originTableHandler,
                RelationshipSchemaContext relationshipContext) {
            this.originTableHandler = originTableHandler;
            this.unionOfVertexSelectColumns = getUnionVertexSelectColumns(relationshipContext);
            this.originSelectColumns = originTableHandler.getColumnMappings();
        }

        /**
         * Maps each origin ORDER BY column to an alias s_0, s_1, ... in sort order, so the outer
         * query can sort the unioned rows the same way. Sort columns that have no alias in the
         * origin builder are skipped without consuming an index.
         */
        private void extractSortCriteria(SQLBuilder originSqlBuilder) {
            AtomicInteger sortIndex = new AtomicInteger(0);
            originSqlBuilder.getOrderBys()
                    .forEach(orderBy -> originSqlBuilder.getColumnAlias(orderBy.orderColumn)
                    .map(columnAlias -> "originobj." + columnAlias.substring(columnAlias.indexOf('.') + 1))
                    .ifPresent(column -> {
                        String orderByAlias = "s_" + sortIndex.getAndIncrement();
                        orderByAliases.put(column, orderByAlias);
                        outerSortOrders.put(orderByAlias, orderBy.ascending);
                    }));
        }

        /**
         * The union of vertex columns over all expanded relationships and their containers. Every
         * branch of the UNION ALL must select the same column list, so each branch selects this
         * full set. The set drops duplicates and keeps first-seen order.
         */
        private Set<ColumnMapping> getUnionVertexSelectColumns(RelationshipSchemaContext relationshipContext) {
            Set<ColumnMapping> vertexSelectColumns = new LinkedHashSet<>();
            for (String property : relationshipContext.getRequestedFieldNames()) {
                final List<String> resourceContainers = relationshipContext.getResourceContainers(property);
                if (relationshipContext.isLinkExpanded(property)) {
                    for (String resourceContainer : resourceContainers) {
                        final String tableHandlerName = resourceContainer.startsWith(REPO_PREFIX)
                                ? resourceContainer.substring(REPO_PREFIX.length())
                                : resourceContainer;
                        final TableHandler tableHandler = tableHandlerProvider.apply(tableHandlerName);
                        final List<ColumnMapping> columnMappings = tableHandler.getColumnMappings();
                        vertexSelectColumns.addAll(columnMappings);
                    }
                }
            }
            return Collections.unmodifiableSet(vertexSelectColumns);
        }
    }

    /**
     * Constructor.
     * @param tableHandlerProvider provider of table handlers for different resource containers.
     * @param metricsCollector the metrics collector.
     */
    GraphTableHandler(Function<String, TableHandler> tableHandlerProvider, MetricsCollector metricsCollector) {
        this.tableHandlerProvider = tableHandlerProvider;
        this.metricsCollector = metricsCollector;
    }

    @Override
    public ResourceResponse read(Context context,
            String fullId, String originResource, String localId, final Connection connection)
            throws SQLException, ResourceException {

        try (final Timer timer = metricsCollector.getTimer(name("read")).start()) {
            timer.silenceCompilerWarnings();
            final RelationshipSchemaContext relationshipContext = context.asContext(RelationshipSchemaContext.class);

            final TableHandler originTableHandler = tableHandlerProvider.apply(originResource);

            final UnionSQLBuilderDataHolder unionData = new UnionSQLBuilderDataHolder(originTableHandler,
                    relationshipContext);

            final SQLBuilder originSqlBuilder =
                    new SQLBuilder(originTableHandler.usingOrderBy()) {
                        @Override
                        public String toSQL() {
                            // A read targets one object by local id; its binds are added to the
                            // shared statement binds when the SQL is rendered.
                            return originTableHandler.getReadQuery(localId, originResource, unionData.stmtBinds);
                        }
                    };

            SQLBuilder vertexSelectQuery = buildVertexSelectQuery(
                    originResource, relationshipContext, unionData, originSqlBuilder);

            final List<ResourceResponse> queryResults = new ArrayList<>();
            prepareAndExecuteQuery(vertexSelectQuery, relationshipContext, unionData, connection, resourceResponse -> {
                queryResults.add(resourceResponse);
                // Returning false stops processing after the first assembled resource, so at most
                // one result is kept even if the rows held more.
                return false;
            });
            // No rows means the origin object does not exist. An object with no relationships
            // still yields rows through the edge joins.
            if (queryResults.isEmpty()) {
                throw new NotFoundException("Object " + fullId + " not found in " + originResource);
            }
            return queryResults.get(0);
        }
    }

    @Override
    public void query(Context context, String originResource, Map<String, Object> params, Connection connection,
            QueryResourceHandler queryResourceHandler) throws SQLException, ResourceException {

        try (final Timer timer = metricsCollector.getTimer(name("query")).start()) {
            timer.silenceCompilerWarnings();
            final RelationshipSchemaContext relationshipContext = context.asContext(RelationshipSchemaContext.class);

            final TableHandler originTableHandler = tableHandlerProvider.apply(originResource);

            final UnionSQLBuilderDataHolder unionData = new UnionSQLBuilderDataHolder(originTableHandler,
                    relationshipContext);

            final SQLBuilder originSqlBuilder = buildOriginInnerSelect(originResource, unionData, params);

            // Must run before the vertex query is built, because each vertex builder is given the
            // sort aliases as extra columns.
            unionData.extractSortCriteria(originSqlBuilder);

            SQLBuilder vertexSelectQuery = buildVertexSelectQuery(
                    originResource, relationshipContext, unionData, originSqlBuilder);

            // Build outer sort
            SQLBuilder outerSortBuilder = new SelectBuilder(originTableHandler.usingOrderBy())
                    .from(vertexSelectQuery, "outerSort");
            // Origin sort keys come first, and o_objectid is appended last so ties keep each
            // origin object's rows contiguous; the row merge relies on this grouping.
            unionData.outerSortOrders.forEach((orderBy, ascending) ->
                    outerSortBuilder.orderBy(orderBy, ascending, originTableHandler.isIdColumn(orderBy)));
            outerSortBuilder.orderBy(ORIGIN_ALIAS_PREFIX + OBJECT_ID, true, true);
            // Sort aliases are already produced by the inner query; every other column of the
            // union is re-selected here by alias.
            vertexSelectQuery.getColumnsList().stream()
                    .filter(column -> !unionData.outerSortOrders.containsKey(column.alias))
                    .forEach(column -> outerSortBuilder.addColumn(column.alias));

            prepareAndExecuteQuery(outerSortBuilder, relationshipContext, unionData, connection, queryResourceHandler);
        }
    }

    /**
     * Prepare the final SQL statement for execution and run it using the supplied handler.
     * @param query the final combined SQL statement to execute.
     * @param relationshipContext the relationship schema context.
     * @param unionData all data used by joins and services in building the statement.
     * @param connection DB connection to use.
     * @param queryResourceHandler the query resource handler.
     * @throws SQLException upon SQL errors.
     * @throws ResourceException upon validation errors.
     */
    private void prepareAndExecuteQuery(
            SQLBuilder query,
            RelationshipSchemaContext relationshipContext,
            UnionSQLBuilderDataHolder unionData,
            Connection connection, QueryResourceHandler queryResourceHandler)
            throws SQLException, ResourceException {

        final TableQueries originTableQueries = unionData.originTableHandler.getTableQueries();
        // Config tokens are resolved first, then the remaining named tokens become "?"
        // placeholders. The token names keep their order, so binds are applied by name to the
        // matching positions.
        String graphQuery = originTableQueries.resolveConfigTokens(query.toSQL());

        // handle tokens to extract named parameters from query
        TokenHandler tokenHandler = new TokenHandler();
        List<String> tokenNames = tokenHandler.extractTokens(graphQuery);
        String queryString = tokenHandler.replaceTokens(graphQuery, "?");
        logger.debug("Parametrized Graph Query: {}", queryString);

        PreparedStatement preparedStatement =
                originTableQueries.resolveQuery(new QueryInfo(graphQuery, queryString, tokenNames), connection,
                        unionData.stmtBinds);

        executeQueryStatement(preparedStatement, unionData.originTableHandler, unionData.originSelectColumns,
                relationshipContext, queryResourceHandler);
    }

    /**
     * Build a query for the vertex join part.
     * @param originResource origin resource in repository
     * @param relationshipContext relationship schema
     * @param unionData all data used by joins and services in building the statement.
     * @param originSqlBuilder origin table SQL builder.
     * @return a complete vertex SQL query.
     */
    private SQLBuilder buildVertexSelectQuery(String originResource,
            RelationshipSchemaContext relationshipContext,
            UnionSQLBuilderDataHolder unionData,
            SQLBuilder originSqlBuilder) {

        // All vertex joins
        List<VertexEdgeSQLBuilder> builders = new ArrayList<>();
        for (String relationshipProperty : relationshipContext.getRequestedFieldNames()) {

            // The bind suffix is the number of builders created so far, not the property index, so
            // names stay unique, for example prop_0, then prop_2 when the first property yields
            // two containers.
            final String propertyBind = "prop_" + builders.size();
            unionData.stmtBinds.put(propertyBind, relationshipProperty);

            // Set on every iteration with the same value; all joins share this single bind name.
            unionData.stmtBinds.put("originResource", originResource);
            List<VertexJoiner> vertexJoiners =
                    buildVertexJoinersForRelationship(relationshipProperty, relationshipContext);

            for (VertexJoiner vertexJoiner : vertexJoiners) {
                VertexEdgeSQLBuilder vertexSQLBuilder =
                        vertexJoiner.getVertexEdgeSQLBuilder(builders.size(), unionData,
                                originSqlBuilder, ORIGIN_ALIAS, "originResource", propertyBind);
                builders.add(vertexSQLBuilder);
            }
        }

        // The first builder becomes the base, and each later one is chained with UNION ALL so
        // duplicate rows across relationships are kept and merged later by relationship id.
        int edgeJoinCount = 1;
        SQLBuilder builder = NO_OP_SQL_BUILDER;
        for (VertexEdgeSQLBuilder vertexEdgeSQLBuilder : builders) {

            // Order columns
            unionData.orderByAliases.forEach(vertexEdgeSQLBuilder::addColumn);

            if (edgeJoinCount == 1) {
                builder = vertexEdgeSQLBuilder;
            } else {
                builder = builder.unionAll(vertexEdgeSQLBuilder);
            }

            edgeJoinCount++;
        }

        return builder;
    }

    /**
     * Build the origin table part of the query either using a query id or query filter from query params.
     *
     * @param originResource the origin resource section of repository.
     * @param unionData all data used by joins and services in building the statement.
     * @param params query parameters.
     * @return an inner select from origin table using query filter or query id.
     * @throws BadRequestException upon unsupported query params (e.g. neither query filter nor query id supplied).
     */
    private SQLBuilder buildOriginInnerSelect(String originResource, UnionSQLBuilderDataHolder unionData,
            Map<String, Object> params) throws BadRequestException {
        // _queryFilter wins when both it and _queryId are present.
        if (params.get("_queryFilter") != null) {
            return buildOriginInnerSelectUsingFilter(originResource, unionData, params);
        } else if (params.get("_queryId") != null) {
            return buildOriginInnerSelectUsingQueryId(originResource, unionData, params);
        } else {
            throw new BadRequestException("Only QueryId or QueryFilter is supported with a relationship graph query.");
        }
    }

    /**
     * See {@link #buildOriginInnerSelect}.
     */
    private SQLBuilder buildOriginInnerSelectUsingFilter(String originResource,
            UnionSQLBuilderDataHolder unionData, Map<String, Object> params) {
        final TableQueries tableQueries = unionData.originTableHandler.getTableQueries();
        tableQueries.setDefaultParamsFromParamMap(originResource, params);
        QueryFilter<JsonPointer> queryFilter = tableQueries.getQueryFilterFromParamMap(params);
        return unionData.originTableHandler.renderQueryFilterAsInnerSelect(queryFilter, unionData.stmtBinds,
                json(params));
    }

    /**
     * See {@link #buildOriginInnerSelect}.
     */
    private SQLBuilder buildOriginInnerSelectUsingQueryId(String originResource,
            UnionSQLBuilderDataHolder unionData, final Map<String, Object> params)
            throws BadRequestException {
        // The query id is checked before any params are copied into the binds, so an unknown id
        // leaves the statement binds untouched.
        if (!unionData.originTableHandler.queryIdExists(json(params.get("_queryId")).asString())) {
            throw new BadRequestException("QueryId " + params.get("_queryId") + " does not exist");
        }
        unionData.originTableHandler.getTableQueries().setDefaultParamsFromParamMap(originResource, params);
        // All request params become named binds for the raw query-id SQL, including control keys
        // such as _queryId.
        unionData.stmtBinds.putAll(params);
        return new SQLBuilder(unionData.originTableHandler.usingOrderBy()) {
            @Override
            public String toSQL() {
                return
                    // raw query statement with named parameters
                    unionData.originTableHandler.getTableQueries().getRawQueryIdFromParamMap(params);
            }
        };
    }

    /**
     * Build the appropriate {@link VertexJoiner}s for a relationship property as specified in relationship schema.
     * Relationships that are not expanded or have no resource containers are registered as no-op vertex joins.
     * @param relationshipProperty relationship property derived form fields.
     * @param relationshipContext relationship schema.
     * @return list of {@link VertexJoiner}s for a relationship property. The list will have one join per resource
     * container for that relationship or a list of one NO_OP_JOIN.
     */
    private List<VertexJoiner> buildVertexJoinersForRelationship(
            String relationshipProperty, RelationshipSchemaContext relationshipContext) {
        final List<String> relationshipResourceContainers = relationshipContext.getResourceContainers(
                relationshipProperty);
        // A property that is not expanded, or expanded with no containers, still joins to the edge
        // table so its references are returned without target data.
        boolean noVertexJoinNeeded = !relationshipContext.isLinkExpanded(relationshipProperty)
                                    || relationshipResourceContainers.isEmpty();
        return noVertexJoinNeeded ? NO_OP_VERTEX_JOINERS
                : relationshipResourceContainers.stream()
                        .map(container -> new OriginToEdgeToReferredToVertexJoiner(container))
                        .collect(Collectors.toList());
    }

    /**
     * Get the set of columns to include from joined vertex.
     * @param property the relationship property name
     * @param resourceContainer resource container for the relationship property.
     * @param relationshipContext relationship schema.
     * @return {@link Set} of column mappings that should be included in the vertex part of the query.
     */
    private Set<ColumnMapping> getVertexSelectColumns(String property, String resourceContainer,
            RelationshipSchemaContext relationshipContext) {
        Set<ColumnMapping> vertexSelectColumns = new LinkedHashSet<>();
        // Columns are returned only when the edge's collection is a requested container of an
        // expanded property; otherwise the set is empty and no vertex data is copied.
        if (relationshipContext.isLinkExpanded(property)
                && relationshipContext.getResourceContainers(property).contains(resourceContainer)) {
            vertexSelectColumns.addAll(
                    tableHandlerProvider.apply(
                            resourceContainer.startsWith(REPO_PREFIX)
                                    ? resourceContainer.substring(REPO_PREFIX.length())
                                    : resourceContainer)
                            .getColumnMappings());
        }
        return vertexSelectColumns;
    }

    /**
     * Execute a prepared query statement. Handles all row processing and resource assembly.
     * @param ps prepared statement to execute.
     * @param originTableHandler origin table handler.
     * @param originColumns origin table columns.
     * @param relationshipContext relationship schema.
     * @param resourceHandler handler used for every assembled resource.
     * @throws ResourceException upon resource exception.
     */
    @VisibleForTesting
    void executeQueryStatement(PreparedStatement ps, TableHandler originTableHandler,
            List<ColumnMapping> originColumns,
            RelationshipSchemaContext relationshipContext,
            QueryResourceHandler resourceHandler) throws ResourceException {

        ResultSet resultSet = null;
        try {
            // The checked SQLException from executeQuery cannot cross the timed lambda, so it is
            // rethrown unchecked and still reaches the SQLException handler below.
            resultSet = metricsCollector.time(Name.name("repo", "jdbc", "relationship", "execute"), () -> {
                    try {
                        return ps.executeQuery();
                    } catch (SQLException e) {
                        throw sneakyThrow(e);
                    }
                });

            try (final Timer processTimer = metricsCollector.getTimer(Name.name("repo", "jdbc", "relationship",
                    "process")).start()) {
                processTimer.silenceCompilerWarnings();
                boolean handleLastRecord = true; // flag switch to tell if the last found record has been handled.
                String currentObjectIdInProcess = null;
                JsonValue originFullObject = null;

                final Map<String, RelationshipMergeSet> relationships =
                        Collections.unmodifiableMap(relationshipContext.getRequestedFieldNames().stream()
                                .collect(Collectors.toMap(
                                        propName -> propName,
                                        propName -> new RelationshipMergeSet())));

                // Rows arrive grouped by origin object id; the outer sort always ends on
                // o_objectid, so all rows of one origin object are adjacent. Each row carries the
                // origin columns plus one edge, and the origin object is flushed only when the id
                // changes or the set is exhausted.
                while (resultSet.next()) {
                    String originObjectId = resultSet.getString(ORIGIN_ALIAS_PREFIX + OBJECT_ID);

                    if (null != originFullObject) {
                        // A change of origin id means every row of the previous object has been
                        // seen, so its merged relationships are complete and it can be handed to
                        // the handler.
                        if (!originObjectId.equals(currentObjectIdInProcess)) {

                            /*
                            We got one complete origin object which is different from the one in process
                            --> we can flush the merge relationship data model and flush the final origin object.
                             */

                            if (!handleFinalResult(relationshipContext, originFullObject, relationships,
                                                    resourceHandler)) {
                                // The handler asked to stop, so the object being built is dropped
                                // rather than emitted after the loop.
                                handleLastRecord = false;
                                break; // we got a false from handler, stop processing result set
                            }
                            // Reset after every flush so the next row starts a fresh origin
                            // object; the merge sets are cleared but kept, since the map is fixed
                            // to the requested field names.
                            originFullObject = null;
                            relationships.values().forEach(RelationshipMergeSet::clear);
                        }
                    }

                    // The origin columns are read only from the first row of each object; later
                    // rows for the same id repeat them and contribute only edge data.
                    if (null == originFullObject) {
                        // no origin full object in process --> extract it and add to result map
                        currentObjectIdInProcess = originObjectId;
                        originFullObject = resultSetToJsonValue(resultSet, ORIGIN_ALIAS_PREFIX, originColumns);
                    }

                    processRelationshipFromResultSet(resultSet, relationships, relationshipContext);
                }

                // The last object is never flushed inside the loop because no further row changes
                // the id; this emits it unless the handler already stopped processing.
                if (handleLastRecord && null != originFullObject) {

                    /*
                    We have got an origin object, but we can't be sure that we have processed all relationships for
                    that particular object.
                    --> flush the merge relationship data model and flush the final origin object.
                    */

                    handleFinalResult(relationshipContext, originFullObject, relationships, resourceHandler);
                }
            }
        } catch (SQLException e) {
            // An invalid-column error is reported as a bad request rather than a server error.
            if (originTableHandler.isErrorType(e, INVALID_COLUMN)) {
                // this should only happen if the query does not include the objectid for the origin table
                throw new BadRequestException("Query missing columns required for relationship expansion.");
            }
            logger.debug("DB reported failure executing query.", e);
            throw new InternalServerErrorException("DB reported failure executing query.");
        } finally {
            // The result set is closed before the statement that produced it; both closes run even
            // when execution or row handling fails.
            CleanupHelper.loggedClose(resultSet);
            CleanupHelper.loggedClose(ps);
        }
    }

    /**
     * Process SQL results row.
     * Relationships already added to the merge data structure are updated.
     * @param resultSet current row result.
     * @param relationships merge data structure
     * @param relationshipSchemaContext the relationship schema.
     * @throws SQLException upon errors getting json from result set.
     */
    private void processRelationshipFromResultSet(ResultSet resultSet,
            Map<String, RelationshipMergeSet> relationships,
            RelationshipSchemaContext relationshipSchemaContext) throws SQLException {
        // the part of the relationship mapped to disparate vertex table part of query
        List<EdgeData> edges = EdgeData.getEdgesFromResultSet(resultSet);

        for (EdgeData data : edges) {
            // Reference properties start with the edge's own _id and _rev; the edge's properties
            // map is merged over them and may replace those two keys.
            JsonValue edgeObject = JsonUtil.parseStringified(data.fullObject);
            Map<String, Object> refProperties = object(
                    field("_id", edgeObject.get("_id")),
                    field("_rev", edgeObject.get("_rev")));

            if (edgeObject.get(PROPERTIES).isNotNull()) {
                refProperties.putAll(edgeObject.get(PROPERTIES).asMap());
            }
            JsonValue edgeJson = json(object(
                    field("_ref", resourcePath(data.vertexCollection).child(data.vertexId).toString()),
                    field("_refResourceCollection", data.vertexCollection),
                    field("_refResourceId", data.vertexId),
                    field("_refProperties", refProperties)));

            // the part of the relationship mapped to vertex table part of query
            Set<ColumnMapping> vertexSelectColumns =
                    getVertexSelectColumns(data.propertyName, data.vertexCollection, relationshipSchemaContext);

            // Vertex columns are merged into the reference object, so target fields that share a
            // name with _ref and related keys overwrite them.
            edgeJson.asMap().putAll(
                    resultSetToJsonValue(resultSet, data.vertexColumnsAliasPrefix, vertexSelectColumns).asMap());

            // add the relationship to merge
            relationships.get(data.propertyName).add(edgeJson);
        }
    }

    /**
     * Process final receipt origin resource.
     * Update any singleton relationships and handle the resource via the query handler.
     * @param relationshipContext the relationship schema.
     * @param finalResult the origin resource to process.
     * @param relationships merge data store for relationship values.
     * @param queryResourceHandler the query handler.
     * @return true if process next record, false otherwise
     */
    private boolean handleFinalResult(RelationshipSchemaContext relationshipContext, JsonValue finalResult,
            Map<String, RelationshipMergeSet> relationships,
            QueryResourceHandler queryResourceHandler) {

        // emit the full merge map as finalResult
        relationships.entrySet().stream()
                .filter(relationship -> relationshipContext.isSingleton(relationship.getKey()))
                .forEach(relationship -> {
                    final List<Object> relationshipObjects = relationship.getValue().asList();
                    finalResult.put(relationship.getKey(), relationshipObjects.isEmpty() ? null
                            : relationshipObjects.get(0));
                });

        relationships.entrySet().stream()
                .filter(relationship -> !relationshipContext.isSingleton(relationship.getKey()))
                .forEach(relationship -> finalResult.put(relationship.getKey(), relationship.getValue().asList()));

        return queryResourceHandler.handleResource(
                newResourceResponse(finalResult.get("_id").asString(), finalResult.get("_rev").asString(),
                        finalResult));
    }

    /**
     * Helper function assembling {@link JsonValue} from the supplied result set given prefix and columns.
     * The only columns included in json are the columns with names that has the prefix prepended.
     *
     * @param resultSet the full result set (assumed that it includes all columns in columns collection).
     * @param prefix the prefix used to identify given column mapping as the target part of the result set extraction.
     * @param columns the columns to include.
     * @return a {@link JsonValue} with all columns that gets prefix prepended, keyed by object column name.
     * @throws SQLException upon errors getting json values from result set.
     */
    private static JsonValue resultSetToJsonValue(ResultSet resultSet, String prefix,
                                           Collection<ColumnMapping> columns)
            throws SQLException {

        JsonValue json = json(object());
        for (ColumnMapping column : columns) {

            // Only non-null columns are included, so absent values leave no key rather than a JSON
            // null.
            String jsonString = resultSet.getString(prefix + column.dbColName);
            if (jsonString != null) {

                switch (column.dbColType) {
                    case JSON_LIST:
                    case JSON_MAP:
                        // parse the stringified json of the column
                        json.put(column.objectColAsJoinedString(), parseStringified(jsonString));
                        break;
                    case FULLOBJECT:
                        // roll the object parsed from the fullobject column into the current json value
                        json.asMap().putAll(parseStringified(jsonString).asMap());
                        break;
                    default:
                        json.put(column.objectColAsJoinedString(),
                                isEncrypted(jsonString) ? parseStringified(jsonString).asMap() : jsonString);
                }
            }
        }
        return json;
    }

    private Name name(String requestType) {
        return Name.name(
                Tags.of("repo-type", "jdbc").and("operation", requestType),
                "repo", "jdbc", requestType, "relationship");
    }

    /**
     * Rethrows the given throwable without declaring it as a checked exception.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original checked exception propagates
        // unchanged; the declared RuntimeException return only lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }
}
