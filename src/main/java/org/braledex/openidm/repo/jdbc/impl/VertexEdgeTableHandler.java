/*
 * Answers reads and queries for objects whose requested relationship fields are filled from the
 * relationship edge table within one SQL statement. When any requested field has relationship
 * resources, the origin select becomes a WITH clause. Each relationship resource then contributes
 * one origin-to-edge join, or an origin-to-edge-to-vertex join, and these are combined with UNION
 * ALL, optionally preceded by a null-edge select. The query path wraps that union in an outer sort
 * by the origin's sort columns, id and revision. executeQueryStatement walks the rows, merging
 * consecutive rows with the same origin id into one object and folding each row's edge into
 * per-field merge sets before handing the finished object on. When no requested field has
 * relationship resources, both paths delegate to the origin table handler and only fill absent
 * fields with null or an empty array.
 */
package org.braledex.openidm.repo.jdbc.impl;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.io.IOException;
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
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.monitoring.api.instrument.Tags;
import org.braledex.openidm.context.PrivilegeContext;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.metrics.Timer;
import org.braledex.openidm.relationship.RelationshipResource;
import org.braledex.openidm.repo.jdbc.ColumnMapping;
import org.braledex.openidm.repo.jdbc.ErrorType;
import org.braledex.openidm.repo.jdbc.TableHandler;
import org.braledex.openidm.repo.jdbc.impl.query.QueryInfo;
import org.braledex.openidm.repo.jdbc.impl.query.TableQueries;
import org.braledex.openidm.repo.util.RelationshipSchemaContext;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.openidm.util.RelationshipUtil;
import org.braledex.openidm.util.TokenHandler;
import org.braledex.services.context.Context;
import org.braledex.util.Pair;
import org.braledex.util.query.QueryFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * If required, this top level table handler will join an origin vertex to
 * edge tables.
 */
public class VertexEdgeTableHandler extends AbstractGraphTableHandler {
    /**
     * Metrics associated with the execution of the main graph query.
     */
    public static final Name EXECUTE_VERTEX_EDGE_JOIN_METRIC_NAME = Name.name(
            "repo", "jdbc", "relationship", "vertex", "execute");

    /**
     * Metrics associated with the processing the result of the graph query table joins.
     */
    private static final Name VERTEX_EDGE_JOIN_PROCESSING_METRIC_NAME = Name.name(
            "repo", "jdbc", "relationship", "vertex", "process");

    /**
     * Metrics associated with a read of an object that has a relationship.
     */
    public static final Name READ_VERTEX_EDGE_RELATIONSHIP_METRIC_NAME =
            Name.name(Tags.of("repo-type", "jdbc").and("operation", "read").and("origin-type", "vertex"),
                    "repo", "jdbc", "read", "relationship");

    /**
     * Metrics associated with a query of an object that has a relationship.
     */
    public static final Name QUERY_VERTEX_EDGE_RELATIONSHIP_METRIC_NAME =
            Name.name(Tags.of("repo-type", "jdbc").and("operation", "query").and("origin-type", "vertex"),
                    "repo", "jdbc", "query", "relationship");

    /**
     * Metrics associated with a query of an object that has a relationship to search references.
     */
    private static final Name QUERY_VERTEX_EDGE_RELATIONSHIP_REF_METRIC_NAME =
            Name.name(Tags.of("repo-type", "jdbc").and("operation", "sub-query").and("origin-type", "vertex")
                    .and("stage", "references"),
                    "repo", "jdbc", "sub-query", "relationship", "references");

    /**
     * Metrics associated with a query of an object that has a relationship to read the referred-to vertex data.
     */
    private static final Name QUERY_VERTEX_EDGE_RELATIONSHIP_VERTEX_METRIC_NAME =
        Name.name(Tags.of("repo-type", "jdbc").and("operation", "sub-query").and("origin-type", "vertex")
                .and("stage", "ref-vertex-data"),
                "repo", "jdbc", "sub-query", "relationship", "ref-vertex-data");

    private static final Logger logger = LoggerFactory.getLogger(VertexEdgeTableHandler.class);

    /**
     * A Dummy SQLBuilder to allow a generic handling of select sub queries in the Union stage.
     */
    private static final SQLBuilder NO_OP_SQL_BUILDER = new SQLBuilder(
            OrderByFactory.NO_NULL_HANDLING_ORDER_BY_FACTORY) {

        @Override
        public String toSQL() {
            // Renders nothing; it is only returned as SQL when no member builder was unioned onto
            // it.
            return "";
        }

        // Returns its argument, so the first unionAll in buildVertexSelectQuery yields the first
        // real member itself, and later members are unioned onto that member.
        @Override
        SQLBuilder unionAll(final SQLBuilder unionTo) {
            return unionTo;
        }
    };

    /** Edge properties field. */
    private static final String PROPERTIES = "properties";

    /**
     * Stripped from referred-to collection names before the table handler lookup, so "repo/a/b" is
     * looked up as "a/b".
     */
    private static final String REPO_PREFIX = "repo/";

    /**
     * Prefix of every origin column in the result set; the origin id and object columns are read
     * under it, and the outer sort orders on it plus the id and revision column names.
     */
    static final String ORIGIN_ALIAS_PREFIX = "o_";
    /**
     * Name under which the origin select is bound in the WITH clause; every union member selects
     * FROM this name.
     */
    static final String ORIGIN_ALIAS = "originobj";

    /**
     * Resolves a resource collection name to its table handler; it is used for the origin, the
     * "relationships" table and the referred-to collections.
     */
    private final Function<String, TableHandler> tableHandlerProvider;
    private final MetricsCollector metricsCollector;
    /**
     * Asked afresh on each read and query for the relationship resources of the origin's requested
     * fields.
     */
    private final Supplier<RelationshipResources> relationshipResources;

    /**
     * The supplier is not called here, only when read or query runs.
     */
    VertexEdgeTableHandler(final Function<String, TableHandler> tableHandlerProvider,
            final MetricsCollector metricsCollector, Supplier<RelationshipResources> relationshipResources) {
        this.tableHandlerProvider = tableHandlerProvider;
        this.metricsCollector = metricsCollector;
        this.relationshipResources = relationshipResources;
    }

    /**
     * One joiner is made per relationship resource, and each yields one union member. That member
     * joins either origin to edge only, or origin to edge to referred-to vertex, and registers its
     * own binds in the shared bind map.
     */
    interface VertexJoiner {
        /**
         * Get the builder for vertices joined via an edge.
         *
         * @param edgeJoinCount A unique count of edge joins.
         * @param unionData The data holder for the union query.
         * @param originVertexAlias The alias of the vertex to be joined to via an edge.
         * @param originResourceCollectionBind The bind name representing the origin db resource collection.
         * @param propertyBind The bind name representing the relationship property.
         * @return The SQLBuilder for the Vertex/edge join.
         * @throws ResourceException
         */
        SQLBuilder getVertexEdgeSQLBuilder(int edgeJoinCount, UnionSQLBuilderDataHolder unionData,
                String originVertexAlias, String originResourceCollectionBind, String propertyBind)
                throws ResourceException;
    }

    /**
     * Static and without abstract methods; the two subclasses only choose which edge columns hold
     * the origin side.
     */
    private static abstract class OriginToEdgeJoiner implements VertexJoiner {
        private final RelationshipUtil.RepoEdgeJoinColumns edgeJoinColumns;
        private final RelationshipResource relationshipResource;
        private final Connection connection;

        OriginToEdgeJoiner(RelationshipUtil.RepoEdgeJoinColumns edgeJoinColumns,
                final RelationshipResource relationshipResource,
                final Connection connection) {
            this.edgeJoinColumns = edgeJoinColumns;
            this.relationshipResource = relationshipResource;
            this.connection = connection;
        }

        /**
         * Every bind name carries edgeJoinCount so that several joins can share one bind map
         * without clashing. With count 2 it uses edge alias edge2 and binds refCollection2,
         * refCollectionId2, reverseProperty2 and originFirst2. The referred-to collection's type
         * id is fetched over the connection here. The relationship column lookup passed to the
         * builder dereferences the mapping directly, so it expects every field it is asked for to
         * be mapped in the relationships table.
         */
        public VertexEdgeSQLBuilder getVertexEdgeSQLBuilder(final int edgeJoinCount,
                final UnionSQLBuilderDataHolder unionData, final String originVertexAlias,
                final String originResourceCollectionBind, final String propertyBind) throws ResourceException {
            final String edgeAlias = "edge" + edgeJoinCount;

            final String refVertexResourceCollectionBind = "refCollection" + edgeJoinCount;
            final String refResourceCollection = relationshipResource.getRefResourceCollection();
            unionData.stmtBinds.put(refVertexResourceCollectionBind, refResourceCollection);

            final String refVertexResourceIdBind = "refCollectionId" + edgeJoinCount;
            final TableHandler refTableHandler = unionData.tableHandlerProvider.apply(refResourceCollection);
            unionData.stmtBinds.put(refVertexResourceIdBind, refTableHandler.getObjectTypeId(refResourceCollection,
                    connection));

            final String reversePropertyBind = "reverseProperty" + edgeJoinCount;
            unionData.stmtBinds.put(reversePropertyBind, relationshipResource.getReverseProperty());

            final String originFirstBind = "originFirst" + edgeJoinCount;
            unionData.stmtBinds.put(originFirstBind, relationshipResource.isOriginFirst());

            return new VertexEdgeSQLBuilder(edgeAlias, edgeJoinColumns, unionData.unionOfVertexSelectColumns,
                    originVertexAlias, unionData.relationshipTableHandler,
                    field -> unionData.relationshipTableHandler.getColumnMappings().get(field).dbColName,
                    propertyBind, originResourceCollectionBind, refVertexResourceCollectionBind,
                    refVertexResourceIdBind, reversePropertyBind, unionData.stmtBinds, unionData.originTableHandler,
                    originColumnSelector(unionData), originFirstBind);
        }
    }

    private static class OriginFirstToEdgeJoiner extends OriginToEdgeJoiner {
        OriginFirstToEdgeJoiner(final RelationshipResource ref, final Connection connection) {
            super(RelationshipUtil.RepoEdgeJoinColumns.ORIGIN_FIRST, ref, connection);
        }
    }

    private static class OriginSecondToEdgeJoiner extends OriginToEdgeJoiner {
        OriginSecondToEdgeJoiner(final RelationshipResource ref, final Connection connection) {
            super(RelationshipUtil.RepoEdgeJoinColumns.ORIGIN_SECOND, ref, connection);
        }
    }

    /**
     * Non-static because the constructor uses the enclosing handler's tableHandlerProvider to
     * resolve the referred-to table handler once per joiner. It is chosen when the far vertex
     * table has to be joined.
     */
    private abstract class OriginToEdgeToReferredToVertexJoiner implements VertexJoiner {
        /** The table handler of the referred to resource, aka the other party to the relationship. */
        final TableHandler vertexTableHandler;
        private final Connection connection;
        private final RelationshipResource relationshipResource;
        private final QueryFilter<JsonPointer> privilegeFilter;
        private final RelationshipUtil.RepoEdgeJoinColumns edgeJoinColumns;

        OriginToEdgeToReferredToVertexJoiner(RelationshipUtil.RepoEdgeJoinColumns edgeJoinColumns,
                final RelationshipResource relationshipResource,
                final QueryFilter<JsonPointer> privilegeFilter,
                final Connection connection) {
            this.edgeJoinColumns = edgeJoinColumns;
            this.relationshipResource = relationshipResource;
            this.privilegeFilter = privilegeFilter;
            this.vertexTableHandler =
                    tableHandlerProvider.apply(relationshipResource.getRefResourceCollection());
            this.connection = connection;
        }

        /**
         * Creates a join from the origin vertex via an edge to the referred-to vertex.
         */
        @Override
        public final SQLBuilder getVertexEdgeSQLBuilder(final int edgeJoinCount,
                final UnionSQLBuilderDataHolder unionData, final String originVertexAlias,
                final String originResourceCollectionBind, final String propertyBind) throws ResourceException {
            // Registers the same count-suffixed binds as the edge-only joiner.
            final String refVertexResourceCollectionBind = "refCollection" + edgeJoinCount;
            final String refResourceCollection = relationshipResource.getRefResourceCollection();
            unionData.stmtBinds.put(refVertexResourceCollectionBind, refResourceCollection);

            final String refVertexResourceIdBind = "refCollectionId" + edgeJoinCount;
            final TableHandler refTableHandler = unionData.tableHandlerProvider.apply(refResourceCollection);
            unionData.stmtBinds.put(refVertexResourceIdBind, refTableHandler.getObjectTypeId(refResourceCollection,
                    connection));

            final String reversePropertyBind = "reverseProperty" + edgeJoinCount;
            unionData.stmtBinds.put(reversePropertyBind, relationshipResource.getReverseProperty());

            final String originFirstBind = "originFirst" + edgeJoinCount;
            unionData.stmtBinds.put(originFirstBind, relationshipResource.isOriginFirst());

            // Both providers look pointers up in the referred-to table's mappings and yield null
            // for unmapped pointers instead of failing. They are handed to the builder along with
            // the privilege filter.
            Function<JsonPointer, String> columnNameProvider = claim -> {
                final ColumnMapping columnMapping = vertexTableHandler.getColumnMappings().get(claim);
                return null == columnMapping ? null : columnMapping.dbColName;
            };
            Function<JsonPointer, ColumnMapping.Type> columnTypeProvider = claim -> {
                final ColumnMapping columnMapping = vertexTableHandler.getColumnMappings().get(claim);
                return null == columnMapping ? null : columnMapping.dbColType;
            };

            return new VertexEdgeVertexSQLBuilder("edge" + edgeJoinCount, edgeJoinColumns,
                    unionData.unionOfVertexSelectColumns, originVertexAlias,
                    unionData.relationshipTableHandler,
                    field -> unionData.relationshipTableHandler.getColumnMappings().get(field).dbColName,
                    propertyBind, originResourceCollectionBind,
                    refVertexResourceCollectionBind, refVertexResourceIdBind, unionData.originTableHandler,
                    reversePropertyBind, unionData.stmtBinds,
                    vertexTableHandler, columnNameProvider,
                    columnTypeProvider, privilegeFilter,
                    originColumnSelector(unionData),
                    originFirstBind);
            }
    }

    /**
     * Ties the column choice to optimizeForCollectionRelationship, so edge selects leave origin
     * columns empty exactly when buildVertexSelectQuery adds the null-edge select; otherwise each
     * edge select takes all origin columns.
     */
    private static VertexEdgeSQLBuilder.OriginColumnSelector originColumnSelector(
            UnionSQLBuilderDataHolder unionData) {
        return optimizeForCollectionRelationship(unionData)
                ? VertexEdgeSQLBuilder.OriginColumnSelector.SELECT_EMPTY_ORIGIN_COLUMNS
                : VertexEdgeSQLBuilder.OriginColumnSelector.SELECT_ALL_ORIGIN_COLUMNS;
    }

    /**
     * Whether more than one relationship field, or any collection relationship field, is requested. In that
     * case a separate null edge select is added to the union and the edge selects leave the origin columns empty.
     */
    private static boolean optimizeForCollectionRelationship(UnionSQLBuilderDataHolder unionData) {
        // For example, one singleton field gives false, one collection field gives true, and two
        // singleton fields give true because the size check alone decides.
        final Set<String> requestedFieldNames = unionData.relationshipContext.getRequestedFieldNames();
        return requestedFieldNames.size() > 1 // nulls can only be relevant if we have more than 1 field
                || requestedFieldNames.stream().anyMatch(field -> !unionData.relationshipContext.isSingleton(field));
    }

    /**
     * Chosen in buildVertexJoinersForRelationship when ref.isOriginFirst() is true.
     */
    private class OriginFirstToEdgeToReferredToVertexJoiner extends OriginToEdgeToReferredToVertexJoiner {
        OriginFirstToEdgeToReferredToVertexJoiner(final RelationshipResource relationshipResource,
                final QueryFilter<JsonPointer> privilegeFilter,
                final Connection connection) {
            super(RelationshipUtil.RepoEdgeJoinColumns.ORIGIN_FIRST, relationshipResource, privilegeFilter,
                    connection);
        }
    }

    /**
     * Chosen in buildVertexJoinersForRelationship when ref.isOriginFirst() is false.
     */
    private class OriginSecondToEdgeToReferredToVertexJoiner extends OriginToEdgeToReferredToVertexJoiner {
        OriginSecondToEdgeToReferredToVertexJoiner(final RelationshipResource relationshipResource,
                final QueryFilter<JsonPointer> privilegeFilter,
                final Connection connection) {
            super(RelationshipUtil.RepoEdgeJoinColumns.ORIGIN_SECOND, relationshipResource, privilegeFilter,
                    connection);
        }
    }

    /**
     * Holds the data shared between the stages of the union query.
     */
    final static class UnionSQLBuilderDataHolder {
        /**
         * Named binds for the final statement, gathered from every stage in insertion order;
         * prepareAndExecuteQuery binds them by token name.
         */
        final Map<String, Object> stmtBinds = new LinkedHashMap<>();
        /**
         * Maps each origin sort column to whether it is ascending. extractSortCriteria fills it,
         * and the outer sort and every union member reuse it.
         */
        final Map<String, Boolean> outerSortOrders = new LinkedHashMap<>();
        /**
         * Parallel to outerSortOrders, holding the not-null flag of each sort column.
         */
        final Map<String, Boolean> outerSortIsNotNull = new LinkedHashMap<>();
        final Set<ColumnMapping> unionOfVertexSelectColumns;
        /**
         * A tableHandlerProvider placed here for easy access during operations.
         */
        private final Function<String, TableHandler> tableHandlerProvider;
        final TableHandler originTableHandler;
        /**
         * Evaluated anew on each call; the result is not cached.
         */
        private final Function<String, QueryFilter<JsonPointer>> privilegeFilters;
        private final String originResourceType;
        private final Long originResourceTypeId;
        private final RelationshipSchemaContext relationshipContext;
        private final Map<String, List<RelationshipResource>> relationshipResourcesByProperty;
        final TableHandler relationshipTableHandler;
        final Connection connection;

        private UnionSQLBuilderDataHolder(final Function<String, TableHandler> tableHandlerProvider,
                final TableHandler originTableHandler,
                final String originResourceType,
                final Long originResourceTypeId,
                final Context context,
                final Map<String, List<RelationshipResource>> relationshipResourcesByProperty,
                final Connection connection) {
            this.tableHandlerProvider = tableHandlerProvider;
            this.originTableHandler = originTableHandler;
            this.originResourceType = originResourceType;
            this.originResourceTypeId = originResourceTypeId;
            // The context must carry a RelationshipSchemaContext.
            this.relationshipContext = context.asContext(RelationshipSchemaContext.class);
            this.relationshipResourcesByProperty = relationshipResourcesByProperty;
            this.connection = connection;
            // Must stay after the assignments of relationshipContext,
            // relationshipResourcesByProperty and tableHandlerProvider, since
            // getUnionVertexSelectColumns reads all three.
            unionOfVertexSelectColumns = getUnionVertexSelectColumns();
            privilegeFilters = resourceCollection -> PrivilegeContext.getCombinedPrivilegeFiltersByPath(context,
                    resourceCollection);
            // Edge rows live in the "relationships" table, whose handler supplies the edge column
            // mappings to every joiner.
            this.relationshipTableHandler = tableHandlerProvider.apply("relationships");
        }

        /**
         * In query this must run before buildVertexSelectQuery, which adds each recorded sort
         * column to every union member; a sort column recorded later would be missing from them.
         */
        private void extractSortCriteria(SQLBuilder originSqlBuilder) {
            for (OrderByFactory.OrderBy orderBy : originSqlBuilder.getOrderBys()) {
                outerSortOrders.put(orderBy.orderColumn, orderBy.ascending);
                outerSortIsNotNull.put(orderBy.orderColumn, orderBy.isNotNull);
            }
        }

        /**
         * Collects every column mapping of every referred-to table reachable from an expanded
         * requested field, stripping "repo/" before the lookup, and passes the result to every
         * joiner's builder. Fields that are not expanded contribute nothing, so with no expanded
         * field the set is empty.
         */
        private Set<ColumnMapping> getUnionVertexSelectColumns() {
            return relationshipContext
                    .getRequestedFieldNames()
                    .stream()
                    .filter(relationshipContext::isLinkExpanded)
                    .flatMap(property -> getRelationshipResourcesByProperty(property).stream())
                    .map(RelationshipResource::getRefResourceCollection)
                    .flatMap(resourceCollection ->
                            tableHandlerProvider.apply(
                                    resourceCollection.startsWith(REPO_PREFIX)
                                    ? resourceCollection.substring((REPO_PREFIX).length())
                                            : resourceCollection)
                                    .getColumnMappings().values().stream())
                    .collect(Collectors.toSet());
        }

        /**
         * The combined privilege filters that the PrivilegeContext gives for this collection's
         * path.
         */
        QueryFilter<JsonPointer> getPrivilegeFilter(final String resourceCollection) {
            return privilegeFilters.apply(resourceCollection);
        }

        /**
         * True unless the filter equals QueryFilter.alwaysTrue(); a true result forces the join
         * through to the referred-to vertex.
         */
        boolean hasNonTrivialPrivilegeFilter(final String resourceCollection) {
            return !QueryFilter.alwaysTrue().equals(getPrivilegeFilter(resourceCollection));
        }

        /**
         * Unknown properties yield an empty list and therefore add no joiners.
         */
        List<RelationshipResource> getRelationshipResourcesByProperty(String relationshipProperty) {
            return relationshipResourcesByProperty.getOrDefault(relationshipProperty, Collections.emptyList());
        }
    }

    /**
     * Reads one origin object together with its requested relationship fields. The origin select
     * is the table handler's read query for localId. The callback keeps the first assembled
     * object, and finding no object at all yields NotFoundException.
     */
    @Override
    public ResourceResponse read(final Context context, final String fullId, final String originResource,
            final String localId, final Connection connection) throws SQLException, IOException {
        try (final Timer timer = metricsCollector.getTimer(READ_VERTEX_EDGE_RELATIONSHIP_METRIC_NAME).start()) {
            // Only touches the timer so that the try-with-resources variable is used.
            timer.silenceCompilerWarnings();
            final RelationshipSchemaContext relationshipContext = context.asContext(RelationshipSchemaContext.class);
            final TableHandler originTableHandler = tableHandlerProvider.apply(originResource);
            final Map<String, List<RelationshipResource>> relationshipResourcesByProperty =
                    relationshipResources.get().findResourcesFor(
                    originResource, relationshipContext.getRequestedFieldNames(), connection);

            // allMatch is also true on an empty map, so when no requested field has any
            // relationship resource the plain origin read is used and the fields are filled with
            // null or empty arrays.
            if (relationshipResourcesByProperty.values().stream().allMatch(List::isEmpty)) {
                final ResourceResponse origin = originTableHandler.read(context, fullId, originResource, localId,
                        connection);
                populateEmptyRelationshipFields(relationshipContext, origin);
                return origin;
            }

            final Long originResourceTypeId = originTableHandler.getObjectTypeId(originResource,
                    connection);
            final UnionSQLBuilderDataHolder unionData = new UnionSQLBuilderDataHolder(tableHandlerProvider,
                    originTableHandler, originResource, originResourceTypeId, context, relationshipResourcesByProperty,
                    connection);

            final SQLBuilder originSqlBuilder = new SQLBuilder(originTableHandler.usingOrderBy()) {
                @Override
                public String toSQL() {
                    // getReadQuery receives the shared bind map. It is only called when the WITH
                    // builder is rendered in prepareAndExecuteQuery, which happens before the
                    // binds are resolved.
                    return originTableHandler.getReadQuery(localId, unionData.originResourceTypeId, unionData.stmtBinds);
                }
            };
            // The vertex select refers to the origin only through ORIGIN_ALIAS, so it can be built
            // before the WITH wrapper exists.
            final SQLBuilder vertexSelectQuery = buildVertexSelectQuery(
                    originResource, unionData, originSqlBuilder);
            final SQLBuilder withOriginBuilder = applyOriginSelectWithClause(
                    originTableHandler.usingOrderBy(), originSqlBuilder,
                    vertexSelectQuery);
            final List<ResourceResponse> origin = new ArrayList<>();
            prepareAndExecuteQuery(withOriginBuilder, unionData, connection, resourceResponse -> {
                // Additional items are useless, just collect the first.
                origin.add(resourceResponse);
                // Returning false tells executeQueryStatement to stop assembling further origins.
                return false;
            });
            if (origin.isEmpty()) {
                throw new NotFoundException("Object " + fullId + " not found in " + originResource);
            }
            return origin.get(0);
        }
    }

    /**
     * Queries origin objects together with their relationship fields, taking the origin select
     * from _queryFilter or _queryId. The outer select orders first by the requested sort and then
     * by origin id. This groups an origin's rows together whenever their sort values agree, and
     * executeQueryStatement starts a new object each time the id changes.
     */
    @Override
    public void query(final Context context, final String originResource, final Map<String, Object> params,
            final Connection connection, final QueryResourceHandler queryResourceHandler)
            throws SQLException, ResourceException {
        try (final Timer timer = metricsCollector.getTimer(QUERY_VERTEX_EDGE_RELATIONSHIP_METRIC_NAME).start()) {
            timer.silenceCompilerWarnings();
            final RelationshipSchemaContext relationshipContext = context.asContext(RelationshipSchemaContext.class);
            final TableHandler originTableHandler = tableHandlerProvider.apply(originResource);
            final Set<String> requestedFieldNames = relationshipContext.getRequestedFieldNames();
            final Map<String, List<RelationshipResource>> relationshipResourcesByProperty;
            // The relationship resource lookup is timed on its own as the references stage.
            try (final Timer timerEdge = metricsCollector.getTimer(QUERY_VERTEX_EDGE_RELATIONSHIP_REF_METRIC_NAME).start()) {
                timerEdge.silenceCompilerWarnings();
                relationshipResourcesByProperty =
                        relationshipResources.get().findResourcesFor(originResource, requestedFieldNames, connection);
            }

            // This is the same fallback as in read. Each origin from the plain query gets its
            // absent relationship fields filled before reaching the caller's handler, and the
            // handler's return value still decides whether to continue.
            if (relationshipResourcesByProperty.values().stream().allMatch(List::isEmpty)) {
                originTableHandler.query(context, originResource, params, connection, origin -> {
                    populateEmptyRelationshipFields(relationshipContext, origin);
                    return queryResourceHandler.handleResource(origin);
                });
                return;
            }

            final Long originResourceTypeId = originTableHandler.getObjectTypeId(originResource,
                    connection);
            final UnionSQLBuilderDataHolder unionData = new UnionSQLBuilderDataHolder(tableHandlerProvider,
                    originTableHandler, originResource, originResourceTypeId, context, relationshipResourcesByProperty,
                    connection);

            // Throws BadRequestException when the params carry neither _queryFilter nor _queryId.
            final SQLBuilder originSqlBuilder = buildOriginInnerSelect(unionData, params);

            // Must come before buildVertexSelectQuery, which copies these sort columns into every
            // union member.
            unionData.extractSortCriteria(originSqlBuilder);
            final SQLBuilder vertexSelectQuery = buildVertexSelectQuery(
                    originResource, unionData, originSqlBuilder);

            // An outer select over the whole union, aliased outerSort, so that the ordering
            // applies to the combined rows.
            final SQLBuilder outerSortBuilder = new SelectBuilder(originTableHandler.usingOrderBy())
                        .from(vertexSelectQuery, "outerSort");
            // The requested sort comes first, in the insertion order of outerSortOrders.
            unionData.outerSortOrders.forEach((orderBy, ascending) ->
                    outerSortBuilder.orderBy(orderBy, orderBy, ascending, unionData.outerSortIsNotNull.get(orderBy)));
            // Add default sort so we have something to use for pagination.
            outerSortBuilder.orderBy(ORIGIN_ALIAS_PREFIX + unionData.originTableHandler.getIdColumn().dbColName,
                    ORIGIN_ALIAS_PREFIX + unionData.originTableHandler.getIdColumn().dbColName,
                    true, true);
            // The revision mapping is dereferenced directly, so the origin table is expected to
            // map the content revision pointer. The revision is sorted ascending, last, with its
            // not-null flag false.
            final String revDbColumn = unionData.originTableHandler.getColumnMappings().get(RelationshipUtil.FIELD_CONTENT_REVISION_PTR).dbColName;
            outerSortBuilder.orderBy(ORIGIN_ALIAS_PREFIX + revDbColumn,
                    ORIGIN_ALIAS_PREFIX + revDbColumn, true, false);

            // Select the remaining columns of the vertex select query that are not already sort columns.
            vertexSelectQuery.getColumnsList().stream()
                    .filter(column -> !unionData.outerSortOrders.containsKey(column.column))
                    .forEach(column -> outerSortBuilder.addColumn(column.alias));

            // The origin select becomes the WITH clause around the sorted union.
            final SQLBuilder withOriginBuilder = applyOriginSelectWithClause(originTableHandler.usingOrderBy(),
                    originSqlBuilder, outerSortBuilder);

            // Timed as the ref-vertex-data stage; this covers rendering, execution and row
            // processing.
            try (final Timer timerOrigin = metricsCollector.getTimer(QUERY_VERTEX_EDGE_RELATIONSHIP_VERTEX_METRIC_NAME).start()) {
                timerOrigin.silenceCompilerWarnings();
                prepareAndExecuteQuery(withOriginBuilder, unionData, connection, queryResourceHandler);
            }
        }
    }

    /**
     * Populate any fields that are absent with either null or array depending on arity.
     *
     * @param relationshipContext The relationship schema context
     * @param origin The source origin to amend.
     */
    private void populateEmptyRelationshipFields(final RelationshipSchemaContext relationshipContext,
            final ResourceResponse origin) {
        // Only fields absent from the content are touched: a singleton becomes null and a
        // collection becomes an empty array. For example, with requested fields "manager"
        // (singleton) and "roles" both absent, the object gains manager: null and roles: [].
        relationshipContext
                .getRequestedFieldNames()
                .stream()
                .filter(field -> !origin.getContent().isDefined(field))
                .forEach(field -> origin.getContent().put(field, relationshipContext.isSingleton(field)
                        ? null : array()));
    }

    private void prepareAndExecuteQuery(final SQLBuilder query,
            final UnionSQLBuilderDataHolder unionData, final Connection connection,
            final QueryResourceHandler queryResourceHandler) throws SQLException, ResourceException {
        final TableQueries originTableQueries = unionData.originTableHandler.getTableQueries();

        // Rendering the builder tree here also runs the origin builder's toSQL, which is handed
        // stmtBinds, so it has to happen before resolveQuery reads that map. Config tokens are
        // resolved first, leaving only the bind tokens.
        final String graphQuery = originTableQueries.resolveConfigTokens(query.toSQL());

        // Token names are captured in order of appearance, and each token is replaced by a "?"
        // placeholder; resolveQuery then binds the stmtBinds values by these names.
        final List<String> tokenNames = TokenHandler.extractTokens(graphQuery);
        final String queryString = TokenHandler.replaceTokens(graphQuery, "?", "list");
        logger.debug("Parametrized Graph Query: {}", queryString);

        final PreparedStatement preparedStatement = originTableQueries.resolveQuery(
                new QueryInfo(
                        graphQuery, queryString, tokenNames), connection, unionData.stmtBinds);
        // The prepared statement is closed inside executeQueryStatement.
        executeQueryStatement(preparedStatement, unionData, queryResourceHandler);
    }

    /**
     * Build the graph query aka the vertexSelectQuery.
     *
     * @param originResource The resource collection of the origin.
     * @return The SQLBuilder to be used to execute the vertex select query.
     * @throws ResourceException
     */
    private SQLBuilder buildVertexSelectQuery(final String originResource,
            final UnionSQLBuilderDataHolder unionData, final SQLBuilder originSqlBuilder)
            throws ResourceException {
        // Every joiner reads the origin collection from this bind, whose name is passed to it as
        // originResourceCollectionBind.
        unionData.stmtBinds.put("originResource", originResource);

        final List<SQLBuilder> builders = new ArrayList<>();

        final Set<String> requestedFieldNames = unionData.relationshipContext.getRequestedFieldNames();

        // When used, the null-edge select is the first union member and so takes count 0.
        if (optimizeForCollectionRelationship(unionData)) {
            SQLBuilder nullEdgeSQLBuilder = new VertexNullEdgeSQLBuilder(unionData, ORIGIN_ALIAS);
            applyOriginSelectFromClause(originSqlBuilder, nullEdgeSQLBuilder);
            builders.add(nullEdgeSQLBuilder);
        }

        for (final String relationshipProperty : requestedFieldNames) {
            // The suffix is the current member count. For example, with the null-edge select
            // present, the first field binds prop_1 and its first joiner uses count 1 (edge1,
            // refCollection1). A field with no joiners leaves the count unchanged, so the next
            // field reuses the bind name and replaces a value that no builder refers to.
            final String propertyBind = "prop_" + builders.size();
            unionData.stmtBinds.put(propertyBind, relationshipProperty);

            List<VertexJoiner> vertexJoiners = buildVertexJoinersForRelationship(relationshipProperty, unionData);
            for (VertexJoiner vertexJoiner : vertexJoiners) {
                // Passing builders.size() gives every union member a distinct count, so alias and
                // bind names never collide across members.
                final SQLBuilder vertexEdgeSQLBuilder = vertexJoiner.getVertexEdgeSQLBuilder(builders.size(), unionData,
                        ORIGIN_ALIAS, "originResource", propertyBind);
                applyOriginSelectFromClause(originSqlBuilder, vertexEdgeSQLBuilder);
                builders.add(vertexEdgeSQLBuilder);
            }
        }

        // Starting from the no-op builder folds the list into one UNION ALL chain; an empty list
        // would return the no-op builder itself.
        SQLBuilder builder = NO_OP_SQL_BUILDER;
        for (final SQLBuilder vertexEdgeSQLBuilder : builders) {
            // Every member selects the outer sort columns so that the outer select can order on
            // them.
            unionData.outerSortOrders.keySet().forEach(vertexEdgeSQLBuilder::addColumn);
            builder = builder.unionAll(vertexEdgeSQLBuilder);
        }

        return builder;
    }

    void applyOriginSelectFromClause(SQLBuilder originSqlBuilder, SQLBuilder vertexSQLBuilder) {
        // The union member selects FROM the WITH alias rather than repeating the origin SQL.
        vertexSQLBuilder.from(ORIGIN_ALIAS);
    }

    SQLBuilder applyOriginSelectWithClause(final OrderByFactory orderByFactory, final SQLBuilder originSqlBuilder,
            final SQLBuilder builder) {
        // Binds originSqlBuilder under ORIGIN_ALIAS in a WITH clause placed ahead of builder.
        return new WithSQLBuilder(orderByFactory, ORIGIN_ALIAS, originSqlBuilder, builder);
    }

    /**
     * Creates the origin inner Select from either the query filter or the query id of the request.
     *
     * This does not yet join to the relationships tables as that will happen in the JOIN stage.
     *
     * @param unionData Common request parameters.
     * @param params The request params.
     * @return The origin SQLBuilder
     * @throws BadRequestException If query parameters are not recognized.
     */
    private SQLBuilder buildOriginInnerSelect(final UnionSQLBuilderDataHolder unionData, Map<String, Object> params)
            throws BadRequestException {
        // _queryFilter wins when both are present; a request with neither is rejected below.
        if (params.get("_queryFilter") != null) {
            return buildOriginInnerSelectUsingFilter(unionData, params);
        } else if (params.get("_queryId") != null) {
            return buildOriginInnerSelectUsingQueryId(unionData, params);
        }
        throw new BadRequestException("Only QueryId or QueryFilter is supported with a relationship graph query.");
    }

    private SQLBuilder buildOriginInnerSelectUsingFilter(UnionSQLBuilderDataHolder unionData, Map<String, Object> params) {
        final TableQueries tableQueries = unionData.originTableHandler.getTableQueries();
        // Default params are applied before the filter is read from the same map.
        tableQueries.setDefaultParamsFromParamMap(unionData.originResourceType, unionData.originResourceTypeId, params);
        final QueryFilter<JsonPointer> queryFilter = tableQueries.getQueryFilterFromParamMap(params);

        // Unmapped pointers give a null column name and type, and a false not-null flag, instead
        // of failing.
        Function<JsonPointer, String> columnNameProvider =
                claim -> Optional.ofNullable(unionData.originTableHandler.getColumnMappings().get(claim))
                        .map(mapping -> mapping.dbColName).orElse(null);

        Function<JsonPointer, ColumnMapping.Type> columnTypeProvider =
                claim -> Optional.ofNullable(unionData.originTableHandler.getColumnMappings().get(claim))
                        .map(mapping -> mapping.dbColType).orElse(null);

        Function<JsonPointer, Boolean> columnIsNotNullProvider =
                claim -> Optional.ofNullable(unionData.originTableHandler.getColumnMappings().get(claim))
                        .map(mapping -> mapping.dbColIsNotNull).orElse(false);

        // Rendered against the origin alias "obj" and the property table alias "op", with binds
        // prefixed "origin" written into the shared bind map. The column name provider fills both
        // name parameters.
        final SQLBuilder queryFilterWhereClause =
                unionData.originTableHandler.renderQueryFilter(queryFilter, "obj",
                        field -> unionData.originTableHandler,
                        columnNameProvider,
                        columnNameProvider,
                        columnTypeProvider,
                        columnIsNotNullProvider,
                        field -> unionData.originTableHandler.getTableName(),
                        field -> "obj",
                        field -> unionData.originTableHandler
                                .getPropertyTableName().map(propTable -> Pair.of(propTable, "op")),
                        "origin", // prefix
                        unionData.stmtBinds,
                        json(params));

        return queryFilterWhereClause;
    }


    private SQLBuilder buildOriginInnerSelectUsingQueryId(UnionSQLBuilderDataHolder unionData, Map<String, Object> params)
            throws BadRequestException {
        // An unknown query id is rejected before any bind is added.
        if (!unionData.originTableHandler.queryIdExists(json(params.get("_queryId")).asString())) {
            throw new BadRequestException("QueryId " + params.get("_queryId") + " does not exist");
        }

        unionData.originTableHandler.getTableQueries().setDefaultParamsFromParamMap(unionData.originResourceType,
                unionData.originResourceTypeId, params);

        // Every request parameter becomes a named bind so that tokens in the configured query can
        // resolve; later puts under the same name replace them.
        unionData.stmtBinds.putAll(params);

        return new SQLBuilder(unionData.originTableHandler.usingOrderBy()) {
            @Override
            public String toSQL() {
                // The raw query text is fetched at render time, after the default params were set.
                return unionData.originTableHandler.getTableQueries().getRawQueryIdFromParamMap(params);
            }
        };
    }

    private List<VertexJoiner> buildVertexJoinersForRelationship(final String relationshipProperty,
            final UnionSQLBuilderDataHolder unionData) {
        // Expansion is decided per field, while privilege filtering is decided per referred-to
        // collection.
        final boolean isLinkExpanded = unionData.relationshipContext.isLinkExpanded(relationshipProperty);
        List<VertexJoiner> vertexJoiners = new ArrayList<>();
        for (final RelationshipResource ref : unionData.getRelationshipResourcesByProperty(relationshipProperty)) {
            // The far vertex is joined when the field is expanded, so that its columns can be
            // read, or when its collection has a privilege filter other than always-true;
            // otherwise only the edge is joined. In both cases, which edge side holds the origin
            // follows ref.isOriginFirst().
            if (isLinkExpanded || unionData.hasNonTrivialPrivilegeFilter(ref.getRefResourceCollection())) {
                QueryFilter<JsonPointer> privilegeFilter =
                        unionData.getPrivilegeFilter(ref.getRefResourceCollection());
                vertexJoiners.add(ref.isOriginFirst() ?
                        new OriginFirstToEdgeToReferredToVertexJoiner(ref, privilegeFilter, unionData.connection) :
                        new OriginSecondToEdgeToReferredToVertexJoiner(ref, privilegeFilter, unionData.connection));
            } else {
                vertexJoiners.add(ref.isOriginFirst() ?
                        new OriginFirstToEdgeJoiner(ref, unionData.connection) :
                        new OriginSecondToEdgeJoiner(ref, unionData.connection));
            }
        }
        return vertexJoiners;
    }

    /**
     * Obtain the set of vertex columns based on the configuration of the relationship field.
     *
     * @param property The property name.
     * @param resourceContainer The resourcecontainer name.
     * @param relationshipContext The relationship context.
     * @return The set of columns to select or empty set.
     */
    private Set<ColumnMapping> getVertexSelectColumns(final String property, final String resourceContainer,
            final RelationshipSchemaContext relationshipContext) {
        // Insertion-ordered so that the columns follow the table's mapping order. A field that is
        // not expanded, or a collection without a table handler, gives an empty set, so no vertex
        // columns are read for that edge.
        final Set<ColumnMapping> vertexSelectColumns = new LinkedHashSet<>();
        // Expanded relationships need all available columns of the referred-to table.
        if (relationshipContext.isLinkExpanded(property)) {
            // "repo/" is stripped here just as in getUnionVertexSelectColumns.
            final TableHandler tableHandler = tableHandlerProvider
                    .apply(
                            resourceContainer.startsWith(REPO_PREFIX)
                                    ? resourceContainer.substring((REPO_PREFIX).length())
                                    : resourceContainer);
            if (null != tableHandler) {
                vertexSelectColumns.addAll(tableHandler.getColumnMappings().values());
            } else {
                logger.debug("Found relationship to resource type that is not defined in the repo schema.");
            }
        }
        return vertexSelectColumns;
    }

    /**
     * Execute the main graph query.
     */
    private void executeQueryStatement(final PreparedStatement ps,
            final UnionSQLBuilderDataHolder unionData,
            final QueryResourceHandler resourceHandler) throws ResourceException {
        // The origin object columns, each under the o_ prefix, which are read from every row.
        final Set<String> columnNames =
                unionData.originTableHandler.getColumnMappingsForObjectMapping().stream()
                        .map(mapping -> ORIGIN_ALIAS_PREFIX + mapping.dbColName)
                        .collect(Collectors.toSet());
        ResultSet resultSet = null;

        try {
            // Statement execution and row processing are timed under separate metrics.
            resultSet = metricsCollector.time(EXECUTE_VERTEX_EDGE_JOIN_METRIC_NAME, ps::executeQuery);
            try (final Timer processTimer = metricsCollector.getTimer(VERTEX_EDGE_JOIN_PROCESSING_METRIC_NAME).start()) {
                processTimer.silenceCompilerWarnings();

                // Set to false when the handler asks to stop, so the object in progress is not
                // emitted after the loop.
                boolean handleLastRecord = true;
                String currentObjectIdInProcess = null;
                JsonValue originObject = null;
                // The map is unmodifiable so we can be sure we are handing the same field -set- back as we go.
                final Map<String, RelationshipMergeSet> relationships = Collections.unmodifiableMap(
                        unionData.relationshipContext.getRequestedFieldNames().stream().collect(
                                Collectors.toMap(
                                        propName -> propName,
                                        propName -> new RelationshipMergeSet())));

                // An object is finished when the origin id changes. For ids A, A, B: row 1 starts
                // A, row 2 merges into A, row 3 emits A, clears the merge sets and starts B, and B
                // is emitted after the loop.
                while (resultSet.next()) {
                    final String originObjectId =
                            resultSet.getString(ORIGIN_ALIAS_PREFIX + unionData.originTableHandler.getIdColumn().dbColName);

                    if (null != originObject
                            && !originObjectId.equals(currentObjectIdInProcess)) {
                        if (!handleFinalResult(unionData.relationshipContext, originObject, relationships,
                                resourceHandler)) {
                            handleLastRecord = false;
                            break;
                        }
                        originObject = null;
                        // Do not recreate the map as it is 'effectively final' when we pass it into the finalResult
                        // above.
                        relationships.values().forEach(RelationshipMergeSet::clear);
                    }

                    // The id is recorded only when a new object starts.
                    if (originObject == null) {
                        currentObjectIdInProcess = originObjectId;
                    }

                    final JsonValue resultSetJsonValue = unionData.originTableHandler.getResultSetMapper().mapToJsonValue(
                            resultSet, columnNames, ORIGIN_ALIAS_PREFIX);

                    // Copy results, this pops in any NULLs that are required for a previous row.
                    originObject = copyResultSetOriginToResult(originObject, resultSetJsonValue);

                    // Each row may also carry one edge, which is added to the merge set of its
                    // field.
                    processRelationshipFromResultSet(resultSet, relationships, unionData.relationshipContext);
                }
                if (handleLastRecord && null != originObject) {
                    handleFinalResult(unionData.relationshipContext, originObject, relationships,
                            resourceHandler);
                }
            }

        } catch (SQLException e) {
            // An invalid-column error becomes BadRequestException; every other SQL failure is
            // logged and reported as InternalServerErrorException.
            if (unionData.originTableHandler.isErrorType(e, ErrorType.INVALID_COLUMN)) {
                throw new BadRequestException("Query missing columns required for relationship expansion.");
            } else {
                logger.debug("DB reported failure executing query.", e);
                throw new InternalServerErrorException("DB reported failure executing query.");
            }
        } finally {
            // Runs on normal completion, early stop and error alike, and closes both the result
            // set and the statement passed in from prepareAndExecuteQuery.
            CleanupHelper.loggedClose(resultSet);
            CleanupHelper.loggedClose(ps);
        }
    }

    /**
     * The first row's origin becomes the object; later rows only fill top-level keys that are
     * missing or null in it. If the first row has "name" null and a later row has "name" set to
     * "x", the object ends with "x", and an existing non-null value is never replaced.
     */
    private JsonValue copyResultSetOriginToResult(JsonValue originObject, JsonValue resultSetOriginObject) {
        if (null == originObject) {
            return resultSetOriginObject;
        }

        resultSetOriginObject.forEach(jsonValue -> {
            // Copy in any values that aren't present that would be relevant for when a singleton is null on the
            // initial read but not on subsequent rows. We need the values from the first non-null.
            final JsonPointer pointer = jsonValue.getPointer();
            final JsonValue originValue = originObject.get(pointer);
            if (originValue == null || (originValue.isNull() && jsonValue.isNotNull())) {
                originObject.put(pointer, jsonValue.getObject());
            }
        });
        return originObject;
    }

    private void processRelationshipFromResultSet(ResultSet resultSet,
            final Map<String, RelationshipMergeSet> relationships,
            final RelationshipSchemaContext relationshipSchemaContext)
            throws SQLException {
        // Rows without an edge yield null and add nothing.
        EdgeData edge = EdgeData.getEdgeFromResultSet(resultSet);

        if (null != edge) {
            // _refProperties starts with the edge's _id and _rev. The edge's own properties are
            // put afterwards, so a property with the same name replaces them.
            final Map<String, Object> refProperties = object(
                    field("_id", edge.fullObject.get("_id")),
                    field("_rev", edge.fullObject.get("_rev")));
            // Add other edge properties, if present
            if (edge.fullObject.get(PROPERTIES).isNotNull()) {
                refProperties.putAll(edge.fullObject.get(PROPERTIES).asMap());
            }

            // _ref joins collection and id as a resource path; collection "a/b" with id "r1" gives
            // "a/b/r1".
            final JsonValue edgeJson = json(
                    object(
                            field("_ref", ResourcePath.resourcePath(edge.vertexCollection).child(edge.vertexId).toString()),
                            field("_refResourceCollection", edge.vertexCollection),
                            field("_refResourceId", edge.vertexId),
                            field("_refProperties", refProperties)));

            final Set<ColumnMapping> vertexSelectColumns =
                    getVertexSelectColumns(edge.originPropertyName, edge.vertexCollection,
                            relationshipSchemaContext);

            // Vertex columns are read under the "v_" prefix. For a field that is not expanded the
            // column set is empty, so vertexJson is an empty object.
            final JsonValue vertexJson = resultSetToJsonValue(resultSet, "v_", vertexSelectColumns);

            // Vertex fields are merged into the top level of the reference, so a vertex field with
            // the same name as a reference field replaces it.
            edgeJson.asMap().putAll(vertexJson.asMap());

            // Filed under the edge's origin property name; repeated rows for the same edge are
            // merged by RelationshipMergeSet.
            relationships.get(edge.originPropertyName).add(edgeJson);
        }
    }

    /**
     * @param relationshipContext The relationship context
     * @param finalResult The final processed ResourceResponse - WILL BE MODIFIED.
     * @param relationships The incoming relationships data - WILL BE MODIFIED.
     * @param queryResourceHandler The query resource handler to push data to.
     */
    private boolean handleFinalResult(final RelationshipSchemaContext relationshipContext, final JsonValue finalResult,
            final Map<String, RelationshipMergeSet> relationships, final QueryResourceHandler queryResourceHandler) {

        // A singleton field takes the first merged reference, or null when there is none.
        relationships
                .entrySet()
                .stream()
                .filter(relationship -> relationshipContext.isSingleton(relationship.getKey()))
                .forEach(relationship -> {
                    final List<Object> relationshipObjects = relationship.getValue().asList();
                    // If there isn't an entry for this relationship put in an empty one,
                    // this is for 0..1 relationships as opposed to 0..* which will have an empty array.
                    finalResult.put(relationship.getKey(),
                            relationshipObjects.isEmpty() ? null : relationshipObjects.get(0));
                });
        // A collection field takes every reference in first-seen order, which is an empty list
        // when there are none.
        relationships
                .entrySet()
                .stream()
                .filter(relationship -> !relationshipContext.isSingleton(relationship.getKey()))
                .forEach(relationship -> {
                    // asList builds a new list, so clearing the merge sets afterwards does not
                    // empty what was put here.
                    finalResult.put(relationship.getKey(), relationship.getValue().asList());
        });

        // The object's _id and _rev become the response id and revision, and the handler's result
        // decides whether executeQueryStatement continues.
        return queryResourceHandler.handleResource(Responses.newResourceResponse(finalResult.get("_id").asString(),
                finalResult.get("_rev").asString(), finalResult));
    }

    /**
     * Accumulates one field's references for the origin in progress, keyed by edge id and kept in
     * first-seen order.
     */
    private static class RelationshipMergeSet {
        private final Map<String, JsonValue> data = new LinkedHashMap<>();

        /**
         * Add a new relationship.
         *
         * @param valueToAdd The value to add to the set. The set will be updated if the relationship id matches a
         *                   value already present.
         * @return true if new.
         */
        boolean add(final JsonValue valueToAdd) {
            // A reference without _refProperties._id fails here through required().
            final String relationshipId = valueToAdd.get("_refProperties").required().get("_id").required().asString();
            final JsonValue previous = data.get(relationshipId);
            if (null != previous) {
                // A later row for the same edge merges its top-level entries into the first one,
                // with later values winning, and the reference keeps its original position.
                previous.asMap().putAll(valueToAdd.asMap());
                return false;
            } else {
                data.put(relationshipId, valueToAdd);
                return true;
            }
        }

        List<Object> asList() {
            return data.values().stream().map(JsonValue::getObject).collect(Collectors.toList());
        }

        /**
         * Clearing lets the same sets be reused across origins instead of rebuilding the
         * unmodifiable map.
         */
        void clear() {
            data.clear();
        }
    }

    /**
     * Reads each mapped column as prefix plus column name and stores it under the mapping's joined
     * object path.
     */
    private static JsonValue resultSetToJsonValue(ResultSet resultSet,
            String prefix,
            Collection<ColumnMapping> columns)
            throws SQLException {
        final JsonValue json = json(object());

        for (ColumnMapping column : columns) {
            final String jsonString = resultSet.getString(prefix + column.dbColName);
            final String key = column.objectColAsJoinedString();
            if (jsonString != null) {
                // JSON list and map columns are parsed. A full-object column is parsed and spread
                // over the top level. Any other type is kept as a string unless JsonUtil finds it
                // encrypted, in which case it is parsed into a map.
                switch (column.dbColType) {
                    case JSON_LIST :
                    case JSON_MAP :
                        json.put(key, JsonUtil.parseStringified(jsonString));
                        break;
                    case FULLOBJECT :
                        json.asMap().putAll(JsonUtil.parseStringified(jsonString).asMap());
                        break;
                    default:
                        json.put(key, JsonUtil.isEncrypted(jsonString)
                                ? JsonUtil.parseStringified(jsonString).asMap()
                                : jsonString);
                }
            } else {
                // This object requires the value is present even if it is null.
                if (null!= key && !key.isEmpty()) {
                    // A null column still creates its key with a null value, except when the key
                    // is null or empty.
                    json.put(key, null);
                }
            }
        }
        return json;
    }
}
