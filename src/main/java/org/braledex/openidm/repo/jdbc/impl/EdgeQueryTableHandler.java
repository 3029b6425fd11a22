/*
 * Answers queries on the relationships collection, and for a query made on an object's
 * relationship field lists only that object's edges as one sorted, paged result or a count.
 * Without an origin context, `query` and `read` go straight to the relationship table handler.
 * With one, `query` rewrites the client's filter, finds the referenced collections, and builds one
 * SQL branch per end, or one per end and referenced collection when referenced-object columns must
 * be joined. It then wraps the branches in a count or pagination select, binds the values all
 * builders put into one shared map, and hands the statement to `runQuery`. `runQuery` turns each
 * row into a stored edge and stops when the handler declines more.
 */
package org.braledex.openidm.repo.jdbc.impl;

import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.SortKey;
import org.braledex.openidm.context.OriginResourceContext;
import org.braledex.openidm.context.PrivilegeContext;
import org.braledex.openidm.query.QueryFilterTransformerQueryFilterVisitor;
import org.braledex.openidm.relationship.RelationshipResource;
import org.braledex.openidm.repo.QueryConstants;
import org.braledex.openidm.repo.jdbc.ColumnMapping;
import org.braledex.openidm.repo.jdbc.ErrorType;
import org.braledex.openidm.repo.jdbc.SQLExceptionHandler;
import org.braledex.openidm.repo.jdbc.TableHandler;
import org.braledex.openidm.repo.jdbc.impl.query.QueryInfo;
import org.braledex.openidm.repo.jdbc.impl.query.TableQueries;
import org.braledex.openidm.util.RelationshipUtil;
import org.braledex.openidm.util.ResourceUtil;
import org.braledex.services.context.Context;
import org.braledex.util.query.QueryFilter;
import org.braledex.util.query.QueryFilterVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers the edge queries: the query of the relationships collection that lists the edges of one object's
 * relationship field, the origin (an {@link OriginResourceContext}), such as {@code managed/user/u1/roles}.
 * <p>
 * The edges where the origin is the first end and those where it is the second end are selected apart and joined
 * by UNION ALL, then sorted and paged as one. The query filter may name the edge's fields as clients see them
 * ({@code _ref}, {@code _refResourceCollection}, {@code _refResourceId}, {@code _refProperties/...}), the stored
 * ones, or fields of the referenced objects; in the last case, and when the referenced collection has a privilege
 * filter, each kind of referenced object found in the relationships is joined to its edges, and the edges come
 * with {@code _refResourceRev}. Results are the stored edges (see {@link RelationshipUtil}), with {@code _id} and
 * {@code _rev}.
 */
public class EdgeQueryTableHandler extends AbstractGraphTableHandler {

    private static final Logger logger = LoggerFactory.getLogger(EdgeQueryTableHandler.class);

    /**
     * Label prefix of the edge columns in the union's select list; `runQuery` reads
     * `edge_refResourceCollection` and `edge_refResourceId` by label and passes it to the mapper
     * as the alias.
     */
    private static final String EDGE_PREFIX = "edge_";
    /**
     * Label prefix of the joined referenced object's columns; `addReferencedRevision` reads the
     * revision column under it.
     */
    private static final String VERTEX_PREFIX = "vertex_";
    /**
     * Alias under which the outer select reads from the parenthesised union.
     */
    private static final String UNION_ALIAS = "edges";
    /**
     * The count column's alias in the SQL and the field name of the count response; `runQuery`
     * reads the column back with this name, so the two uses must match.
     */
    private static final String TOTAL = "total";

    /**
     * Yields null for a collection the repository does not map; `findReferences` relies on that to
     * leave such collections out.
     */
    private final Function<String, TableHandler> tableHandlerProvider;
    private final TableHandler relationshipTableHandler;
    private final SQLExceptionHandler sqlExceptionHandler;
    /**
     * Called anew on each query with an origin, not cached here.
     */
    private final Supplier<RelationshipResources> relationshipResources;

    /**
     * Creates the handler.
     *
     * @param tableHandlerProvider the table handler of each collection
     * @param relationshipTableHandler the table handler of the relationships
     * @param sqlExceptionHandler the reader of the dialect's exceptions
     * @param relationshipResources the finder of what relationship fields refer to
     */
    EdgeQueryTableHandler(Function<String, TableHandler> tableHandlerProvider, TableHandler relationshipTableHandler,
            SQLExceptionHandler sqlExceptionHandler, Supplier<RelationshipResources> relationshipResources) {
        this.tableHandlerProvider = tableHandlerProvider;
        this.relationshipTableHandler = relationshipTableHandler;
        this.sqlExceptionHandler = sqlExceptionHandler;
        this.relationshipResources = relationshipResources;
    }

    /**
     * Both the union wrapper and the outer select take the relationship table's ordering dialect.
     */
    @Override
    public OrderByFactory usingOrderBy() {
        return relationshipTableHandler.usingOrderBy();
    }

    @Override
    public boolean isErrorType(SQLException ex, ErrorType errorType) {
        // Without a dialect handler, the superclass decides.
        return sqlExceptionHandler != null ? sqlExceptionHandler.isErrorType(ex, errorType)
                : super.isErrorType(ex, errorType);
    }

    @Override
    public ResourceResponse read(Context context, String fullId, String type, String localId, Connection connection)
            throws SQLException, IOException {
        // A single edge is read as an ordinary relationship row.
        return relationshipTableHandler.read(context, fullId, type, localId, connection);
    }

    @Override
    public void query(Context context, String type, Map<String, Object> params, Connection connection,
            QueryResourceHandler handler) throws SQLException, ResourceException {
        // A query with no origin is a plain query on the relationship table.
        if (!context.containsContext(OriginResourceContext.class)) {
            relationshipTableHandler.query(context, type, params, connection, handler);
            return;
        }
        // The SQL here is built from the filter, so a named query cannot be honoured.
        if (params.get(TableQueries.QUERY_ID) != null) {
            throw new BadRequestException("Query ids are not supported on the relationships of an object");
        }
        final OriginResourceContext origin = context.asContext(OriginResourceContext.class);
        final TableQueries relationshipQueries = relationshipTableHandler.getTableQueries();
        final QueryFilter<JsonPointer> requestFilter;
        try {
            // A parse failure in the filter becomes a 400 instead of a server error.
            requestFilter = relationshipQueries.getQueryFilterFromParamMap(params);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Invalid query filter: " + e.getMessage(), e);
        }
        // A missing filter matches everything. A given one is rewritten, so `_ref eq
        // "managed/role/r1"` becomes a test that `refResourceCollection` equals `managed/role` and
        // `refResourceId` equals `r1`.
        final QueryFilter<JsonPointer> clientFilter = requestFilter == null
                ? QueryFilter.alwaysTrue() : requestFilter.accept(new EdgeFieldRewriter(), null);
        // Only a real Boolean true asks for a count; a string "true" does not.
        final boolean countOnly = Boolean.TRUE.equals(params.get(BaseTableHandler.REQUEST_COUNT));
        // Never empty: with no sort keys it falls back to `_id` ascending, so the outer select
        // always orders by at least `s_0`.
        final List<SortKey> sortKeys = sortKeys(params);

        // The branches get their own copy of the parameters, without the count and, for a count, without paging.
        final Map<String, Object> branchParams = new HashMap<>(params);
        // The branches must return rows, not counts. They get the normalized sort list so they can
        // expose the `s_i` columns that the outer select sorts on.
        branchParams.remove(BaseTableHandler.REQUEST_COUNT);
        branchParams.put(QueryConstants.SORT_KEYS, sortKeys);
        if (countOnly) {
            // For a count, the page size of 0 set here is turned into `Integer.MAX_VALUE` just
            // below, so each branch returns all of its rows.
            branchParams.put(QueryConstants.PAGE_SIZE, 0);
            branchParams.put(QueryConstants.PAGED_RESULTS_OFFSET, 0);
        }
        // No page size means no limit; the branches would otherwise read it as a page of no rows once they add the
        // offset to it.
        final Object pageSize = branchParams.get(QueryConstants.PAGE_SIZE);
        // Traces: no page size, 0, -5 or a non-Number value such as the string "10" all become
        // `Integer.MAX_VALUE`; an Integer 10 stays 10.
        if (!(pageSize instanceof Number) || ((Number) pageSize).intValue() <= 0) {
            branchParams.put(QueryConstants.PAGE_SIZE, Integer.MAX_VALUE);
        }
        // Type id of the relationship table, passed to the branch builders.
        final Long relationshipTypeId = relationshipTableHandler.getObjectTypeId(type, connection);
        // One bind map is shared by every branch builder, the outer pagination select and
        // `resolveQuery`. Each builder also gets its own prefix ("b0_", "b1_", …, "outer_").
        final Map<String, Object> binds = new LinkedHashMap<>();

        // Filled by `findReferences` as it goes, with one entry per referenced collection.
        final Map<String, QueryFilter<JsonPointer>> privilegeFilters = new LinkedHashMap<>();
        final List<RelationshipResource> references = findReferences(origin, connection, context, privilegeFilters);
        // Referenced rows are joined when the filter or sort keys name a field outside the edge,
        // or when any referenced collection has a privilege filter other than match-all.
        final boolean joinVertices = namesVertexFields(clientFilter, sortKeys)
                || privilegeFilters.values().stream().anyMatch(filter -> !QueryFilter.alwaysTrue().equals(filter));

        final List<SQLBuilder> branches = new ArrayList<>();
        if (joinVertices) {
            // One builder serves every branch; branch n gets aliases `reln` and `vtxn` and prefix
            // `bn_`, numbered by how many branches exist already.
            final EdgeVertexSQLBuilder builder = new EdgeVertexSQLBuilder(type, relationshipTypeId,
                    relationshipTableHandler, clientFilter, vertexColumns(references), origin, json(branchParams),
                    binds, tableHandlerProvider);
            for (RelationshipResource reference : references) {
                final int n = branches.size();
                // The privilege filter is looked up by collection, so both ends to the same
                // collection share it.
                branches.add(builder.buildEdgeVertexSQL("rel" + n, "vtx" + n, reference.getRefResourceCollection(),
                        privilegeFilters.get(reference.getRefResourceCollection()), reference.isOriginFirst(),
                        "b" + n + "_", connection));
            }
        } else {
            // Without a join there are always exactly two branches. The boolean plays the role
            // that `isOriginFirst` plays in the joined case: true for the origin as first end,
            // false for second.
            final EdgeSQLBuilder builder = new EdgeSQLBuilder(type, relationshipTypeId, relationshipTableHandler,
                    clientFilter, origin, json(branchParams), binds, tableHandlerProvider);
            branches.add(builder.buildEdgeSQL("rel0", true, "b0_"));
            branches.add(builder.buildEdgeSQL("rel1", false, "b1_"));
        }
        // Only the joined path can get here, when `findReferences` kept no reference.
        if (branches.isEmpty()) {
            // No edge of the field refers to a collection the repository maps.
            if (countOnly) {
                // A count still answers, with a total of 0; a non-count query returns no rows.
                handler.handleResource(Responses.newResourceResponse(null, null,
                        json(object(JsonValue.field(TOTAL, 0L)))));
            }
            return;
        }

        // With two branches A and B this gives `(A) UNION ALL (B)`; a single branch stays `(A)`
        // alone.
        final String union = branches.stream().map(branch -> "(" + branch.toSQL() + ")")
                .collect(Collectors.joining(" UNION ALL "));
        // Wraps the fixed union text as a builder so the outer select can take it as its FROM
        // subquery.
        final SQLBuilder unionBuilder = new SQLBuilder(usingOrderBy()) {
            @Override
            public String toSQL() {
                return union;
            }
        };
        final SQLBuilder outer;
        if (countOnly) {
            // Count form: a single `total` column of `COUNT(*)` over the whole union.
            outer = new SelectBuilder(usingOrderBy()).addColumn("COUNT(*)", TOTAL).from(unionBuilder, UNION_ALIAS);
        } else {
            // Uses the client's original parameters, not `branchParams`, so its page size and
            // offset apply to the merged rows. Each sort key orders by the `s_i` column the
            // branches expose, in that key's direction.
            outer = new PaginationSelect(json(params), "outer_", binds, usingOrderBy()).from(unionBuilder, UNION_ALIAS);
            for (int i = 0; i < sortKeys.size(); i++) {
                outer.orderBy("s_" + i, "s_" + i, sortKeys.get(i).isAscendingOrder(), false);
            }
        }
        // Configuration tokens are resolved once, on the complete statement text.
        final String sql = relationshipQueries.resolveConfigTokens(outer.toSQL());
        logger.debug("Edge query: {}", sql);
        // `resolveQuery` turns the text and the shared binds into a statement; `runQuery` owns it
        // and closes it.
        runQuery(relationshipQueries.resolveQuery(QueryInfo.of(sql), connection, binds), countOnly, joinVertices,
                sortKeys, type, handler);
    }

    private void runQuery(PreparedStatement statement, boolean countOnly, boolean joinVertices,
            List<SortKey> sortKeys, String type, QueryResourceHandler handler) throws SQLException, ResourceException {
        // Labels of the edge's own mapped columns, such as `edge_` plus the column name. The
        // mapper keeps only these, compared in lower case, so joined referenced columns never leak
        // into the edge.
        final Set<String> edgeColumns = relationshipTableHandler.getColumnMappingsForObjectMapping().stream()
                .map(mapping -> EDGE_PREFIX + mapping.dbColName)
                .collect(Collectors.toSet());
        ResultSet resultSet = null;
        try {
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                final ResourceResponse response;
                if (countOnly) {
                    // A count query yields one row; its response has no id or revision.
                    response = Responses.newResourceResponse(null, null,
                            json(object(JsonValue.field(TOTAL, resultSet.getLong(TOTAL)))));
                } else {
                    final JsonValue edge = relationshipTableHandler.getResultSetMapper()
                            .mapToJsonValue(resultSet, edgeColumns, EDGE_PREFIX);
                    // The referenced collection and id are read by their labels and set as
                    // top-level fields, whatever the mapper put there.
                    edge.put(RelationshipUtil.REF_RESOURCE_COLLECTION_PTR.leaf(),
                            resultSet.getString(EDGE_PREFIX + "refResourceCollection"));
                    edge.put(RelationshipUtil.REF_RESOURCE_ID_PTR.leaf(), resultSet.getString(EDGE_PREFIX + "refResourceId"));
                    if (joinVertices) {
                        // The `vertex_` columns exist only in joined branches.
                        addReferencedRevision(resultSet, edge);
                    }
                    addSortValues(resultSet, edge, sortKeys);
                    // The response id and revision come from the mapped edge content.
                    response = Responses.newResourceResponse(
                            edge.get(ResourceResponse.FIELD_CONTENT_ID).asString(),
                            edge.get(ResourceResponse.FIELD_CONTENT_REVISION).asString(), edge);
                }
                // A false return stops reading; the remaining rows are never fetched.
                if (!handler.handleResource(response)) {
                    break;
                }
            }
        } catch (SQLException e) {
            // An unknown-column error, say a filter naming a field with no column, becomes a 400.
            // Every other SQL failure propagates unchanged.
            if (isErrorType(e, ErrorType.INVALID_COLUMN)) {
                throw new BadRequestException("The query on " + type + " names an unknown column: "
                        + e.getMessage(), e);
            }
            throw e;
        } finally {
            // The result set is closed before its statement; `loggedClose` skips null, so a failed
            // `executeQuery` still closes the statement.
            CleanupHelper.loggedClose(resultSet);
            CleanupHelper.loggedClose(statement);
        }
    }

    /**
     * Adds the values of the sort fields that the edge lacks (fields of the referenced object), so that a paged
     * results cookie made from the edge holds them.
     */
    private static void addSortValues(ResultSet resultSet, JsonValue edge, List<SortKey> sortKeys)
            throws SQLException {
        // Key i matches column `s_i`, the order in which the outer select named them.
        for (int i = 0; i < sortKeys.size(); i++) {
            final JsonPointer field = sortKeys.get(i).getField();
            final JsonValue present = edge.get(field);
            // Values the edge already has win; only absent or null fields take the sort column. A
            // BigDecimal 42 from `s_0` is stored as Integer 42 through `normalizeNumber`.
            if (present == null || present.isNull()) {
                final Object value = resultSet.getObject("s_" + i);
                if (value != null) {
                    DefaultResultSetMapper.putAt(edge, field, DefaultResultSetMapper.normalizeNumber(value));
                }
            }
        }
    }

    /**
     * Adds the revision of the referenced object, read from its joined row.
     */
    private void addReferencedRevision(ResultSet resultSet, JsonValue edge) throws SQLException {
        // The row's own referenced collection picks which handler's revision mapping names the
        // `vertex_` column to read.
        final String collection = resultSet.getString(EDGE_PREFIX + "refResourceCollection");
        final TableHandler vertexHandler = collection == null ? null : tableHandlerProvider.apply(collection);
        final ColumnMapping revision = vertexHandler == null ? null
                : vertexHandler.getColumnMappings().get(RelationshipUtil.FIELD_CONTENT_REVISION_PTR);
        // No handler, or no revision mapping, leaves the edge without a referenced revision.
        if (revision != null) {
            final String rev = resultSet.getString(VERTEX_PREFIX + revision.dbColName);
            if (rev != null) {
                edge.put(RelationshipUtil.REFERENCE_RESOURCE_REV_PTR.leaf(), rev);
            }
        }
    }

    /**
     * Returns the kinds of referenced object of the origin's field (one per end and collection), and records the
     * privilege filter of each referenced collection.
     */
    private List<RelationshipResource> findReferences(OriginResourceContext origin, Connection connection,
            Context context, Map<String, QueryFilter<JsonPointer>> privilegeFilters)
            throws SQLException, ResourceException {
        final String property = origin.getOriginResourceProperty();
        // Only the origin's one property is asked for; a property with no result gives an empty
        // list.
        final List<RelationshipResource> found = relationshipResources.get()
                .findResourcesFor(origin.getOriginResourceCollection(), Collections.singleton(property), connection)
                .getOrDefault(property, Collections.emptyList());
        final List<RelationshipResource> references = new ArrayList<>();
        final Set<String> seen = new HashSet<>();
        for (RelationshipResource reference : found) {
            final String collection = reference.getRefResourceCollection();
            // Edges to collections with no table handler are skipped, so neither a branch nor a
            // privilege filter is made for them.
            if (tableHandlerProvider.apply(collection) == null) {
                logger.debug("Relationship to {}, which the repository does not map, left out", collection);
            } else if (seen.add(reference.isOriginFirst() + collection)) {
                references.add(reference);
                // Computed once per collection, even when both ends refer to it.
                privilegeFilters.computeIfAbsent(collection,
                        c -> PrivilegeContext.getCombinedPrivilegeFiltersByPath(context, c));
            }
        }
        return references;
    }

    /**
     * Returns the columns of all referenced collections, one per column name, with the handler each comes from.
     */
    private Map<ColumnMapping, TableHandler> vertexColumns(List<RelationshipResource> references) {
        // The first collection in reference order keeps a column name shared with another,
        // compared without case, along with its own handler. Two collections both mapping
        // `objectid` keep only the first one's mapping.
        final Map<ColumnMapping, TableHandler> columns = new LinkedHashMap<>();
        final Set<String> names = new HashSet<>();
        for (RelationshipResource reference : references) {
            final TableHandler vertexHandler = tableHandlerProvider.apply(reference.getRefResourceCollection());
            // Never null here, since `findReferences` kept only mapped collections.
            for (ColumnMapping mapping : vertexHandler.getColumnMappings().values()) {
                if (names.add(mapping.dbColName.toLowerCase(Locale.ROOT))) {
                    columns.put(mapping, vertexHandler);
                }
            }
        }
        return columns;
    }

    private static List<SortKey> sortKeys(Map<String, Object> params) {
        // Reads the sort keys from the request parameters; the ternary swaps an empty list for
        // ascending `_id`.
        final List<SortKey> sortKeys = BaseTableHandler.sortKeys(json(params).get(QueryConstants.SORT_KEYS));
        return sortKeys.isEmpty()
                ? Collections.singletonList(SortKey.ascendingOrder(ResourceUtil.RESOURCE_FIELD_CONTENT_ID_POINTER))
                : sortKeys;
    }

    /**
     * Tells whether the filter or the sort keys name fields of the referenced objects rather than of the edges.
     */
    private boolean namesVertexFields(QueryFilter<JsonPointer> filter, List<SortKey> sortKeys) {
        // Runs on the rewritten filter, so `_ref` and `_refProperties/...` already appear as
        // stored edge fields here.
        final Set<JsonPointer> fields = new LinkedHashSet<>();
        filter.accept(new FieldCollector(), fields);
        sortKeys.forEach(sortKey -> fields.add(sortKey.getField()));
        for (JsonPointer field : fields) {
            // A field counts as the edge's if it is one of the reference, id, revision or stored
            // edge fields, lies under the stored properties, or has a column in the relationship
            // table.
            final boolean edgeField = RelationshipUtil.REF_RESOURCE_ID_PTR.equals(field)
                    || RelationshipUtil.REF_RESOURCE_COLLECTION_PTR.equals(field)
                    || RelationshipUtil.REF_PTR.equals(field)
                    || RelationshipUtil.FIELD_CONTENT_ID_PTR.equals(field)
                    || RelationshipUtil.FIELD_CONTENT_REVISION_PTR.equals(field)
                    || field.startsWith(RelationshipUtil.REPO_FIELD_PROPERTIES_PTR)
                    || RelationshipUtil.EDGE_FIELDS_REPO.contains(field)
                    || relationshipTableHandler.getColumnMappings().containsKey(field);
            // The first field of any other kind is enough to require the join.
            if (!edgeField) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the fields a filter names.
     */
    private static final class FieldCollector implements QueryFilterVisitor<Void, Set<JsonPointer>, JsonPointer> {
        private Void add(Set<JsonPointer> fields, JsonPointer field) {
            fields.add(field);
            return null;
        }

        /**
         * Recurses into every sub-filter, so fields nested at any depth are collected.
         */
        @Override
        public Void visitAndFilter(Set<JsonPointer> fields, List<QueryFilter<JsonPointer>> subFilters) {
            subFilters.forEach(subFilter -> subFilter.accept(this, fields));
            return null;
        }

        @Override
        public Void visitOrFilter(Set<JsonPointer> fields, List<QueryFilter<JsonPointer>> subFilters) {
            // An OR names fields just as an AND does.
            return visitAndFilter(fields, subFilters);
        }

        @Override
        public Void visitNotFilter(Set<JsonPointer> fields, QueryFilter<JsonPointer> subFilter) {
            return subFilter.accept(this, fields);
        }

        @Override
        public Void visitBooleanLiteralFilter(Set<JsonPointer> fields, boolean value) {
            // A boolean literal names no field.
            return null;
        }

        @Override
        public Void visitContainsFilter(Set<JsonPointer> fields, JsonPointer field, Object valueAssertion) {
            return add(fields, field);
        }

        @Override
        public Void visitEqualsFilter(Set<JsonPointer> fields, JsonPointer field, Object valueAssertion) {
            return add(fields, field);
        }

        @Override
        public Void visitExtendedMatchFilter(Set<JsonPointer> fields, JsonPointer field, String operator,
                Object valueAssertion) {
            return add(fields, field);
        }

        @Override
        public Void visitGreaterThanFilter(Set<JsonPointer> fields, JsonPointer field, Object valueAssertion) {
            return add(fields, field);
        }

        @Override
        public Void visitGreaterThanOrEqualToFilter(Set<JsonPointer> fields, JsonPointer field,
                Object valueAssertion) {
            return add(fields, field);
        }

        @Override
        public Void visitLessThanFilter(Set<JsonPointer> fields, JsonPointer field, Object valueAssertion) {
            return add(fields, field);
        }

        @Override
        public Void visitLessThanOrEqualToFilter(Set<JsonPointer> fields, JsonPointer field, Object valueAssertion) {
            return add(fields, field);
        }

        @Override
        public Void visitPresentFilter(Set<JsonPointer> fields, JsonPointer field) {
            return add(fields, field);
        }

        @Override
        public Void visitStartsWithFilter(Set<JsonPointer> fields, JsonPointer field, Object valueAssertion) {
            return add(fields, field);
        }
    }

    /**
     * Rewrites a filter on edges as clients see them into one on the stored edges: {@code _ref eq "c/id"} tests
     * the referenced collection and id, {@code _refProperties/_id} and {@code _refProperties/_rev} are the edge's
     * own {@code _id} and {@code _rev}, and the other {@code _refProperties/...} fields sit under
     * {@code properties}.
     */
    private static final class EdgeFieldRewriter extends QueryFilterTransformerQueryFilterVisitor<Void, JsonPointer> {

        @Override
        protected QueryFilter<JsonPointer> transformFilter(JsonPointer field, QueryFilter<JsonPointer> filter) {
            // A `_ref` test that `visitEqualsFilter` does not split, such as a starts-with, is
            // moved to the referenced id alone.
            if (RelationshipUtil.REF_PTR.equals(field)) {
                return onField(filter, RelationshipUtil.REF_RESOURCE_ID_PTR);
            }
            if (field.startsWith(RelationshipUtil.FIELD_PROPERTIES)) {
                // The pointer left after dropping the `_refProperties` prefix;
                // `_refProperties/_id` gives `_id`, and `_refProperties/note` gives `note`.
                final JsonPointer rest = field.tail(RelationshipUtil.FIELD_PROPERTIES.size());
                if (RelationshipUtil.FIELD_CONTENT_ID_PTR.equals(rest)
                        || RelationshipUtil.FIELD_CONTENT_REVISION_PTR.equals(rest)) {
                    return onField(filter, rest);
                }
                // `_refProperties/note` becomes `note` under `REPO_FIELD_PROPERTIES_PTR`.
                return onField(filter, RelationshipUtil.REPO_FIELD_PROPERTIES_PTR.concat(rest));
            }
            // Fields of any other name pass through unchanged.
            return filter;
        }

        @Override
        public QueryFilter<JsonPointer> visitEqualsFilter(Void p, JsonPointer field, Object valueAssertion) {
            if (RelationshipUtil.REF_PTR.equals(field) && valueAssertion != null) {
                final ResourcePath ref = ResourcePath.resourcePath(valueAssertion.toString());
                // A path of two or more segments splits at its last one: `managed/role/r1` gives
                // collection `managed/role` and id `r1`. A single segment such as `r1` falls
                // through and is compared with the id alone.
                if (ref.size() > 1) {
                    return QueryFilter.and(
                            QueryFilter.equalTo(RelationshipUtil.REF_RESOURCE_COLLECTION_PTR, ref.parent().toString()),
                            QueryFilter.equalTo(RelationshipUtil.REF_RESOURCE_ID_PTR, ref.leaf()));
                }
            }
            return super.visitEqualsFilter(p, field, valueAssertion);
        }
    }
}
