package org.braledex.openidm.repo.jdbc.impl;

import static org.braledex.json.JsonValue.json;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.braledex.json.JsonException;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.PreconditionFailedException;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.SortKey;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.repo.QueryConstants;
import org.braledex.openidm.repo.jdbc.ColumnMapping;
import org.braledex.openidm.repo.jdbc.ErrorType;
import org.braledex.openidm.repo.jdbc.SQLExceptionHandler;
import org.braledex.openidm.repo.jdbc.TableHandler;
import org.braledex.openidm.repo.jdbc.impl.query.QueryInfo;
import org.braledex.openidm.repo.jdbc.impl.query.TableQueries;
import org.braledex.openidm.repo.util.Clause;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.openidm.util.ResourceUtil;
import org.braledex.services.context.Context;
import org.braledex.util.Pair;
import org.braledex.util.query.QueryFilter;

import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * What the table handlers of configured tables share: the column mappings, the configured queries and commands,
 * query filters rendered to SQL, queries run and mapped to objects, revisions.
 */
abstract class BaseTableHandler extends AbstractTableHandler {

    /** The number of leading characters of a text value that queries compare. */
    static final int SEARCHABLE_LENGTH = 2000;

    /** The revision of a new object. */
    static final String FIRST_REVISION = "0";

    /** The alias of the main table in the queries run here. */
    static final String QUERY_TABLE_ALIAS = "obj";

    /** The parameter that asks for the number of matches instead of the matches. */
    static final String REQUEST_COUNT = "requestCount";

    final String tableName;
    final String dbSchemaName;
    final Map<JsonPointer, ColumnMapping> columnMappings;
    final ColumnMapping idColumn;
    /** The revision column, or null if the table keeps no revision. */
    final ColumnMapping revColumn;
    final TableQueries tableQueries;
    final SQLExceptionHandler sqlExceptionHandler;
    final MetricsCollector metricsCollector;
    final DefaultResultSetMapper resultSetMapper;

    BaseTableHandler(String tableName, String dbSchemaName, Map<JsonPointer, ColumnMapping> columnMappings,
            Set<String> internalColumns, String propTableName, JsonValue queriesConfig, JsonValue commandsConfig,
            SQLExceptionHandler sqlExceptionHandler, MetricsCollector metricsCollector)
            throws InternalServerErrorException {
        this.tableName = tableName;
        this.dbSchemaName = dbSchemaName;
        // Copied in the given order, which is the order selectList and the mapper see. It is made
        // read-only so getColumnMappings can hand it out.
        this.columnMappings = Collections.unmodifiableMap(new LinkedHashMap<>(columnMappings));
        this.idColumn = columnMappings.get(ResourceUtil.RESOURCE_FIELD_CONTENT_ID_POINTER);
        // Refused at construction, so the methods that use idColumn never meet null.
        if (idColumn == null) {
            throw new InternalServerErrorException("The mapping of table " + tableName + " has no column for _id");
        }
        // Null when the table has no _rev column; checkRevision and nextRevision accept that.
        this.revColumn = columnMappings.get(new JsonPointer(ResourceResponse.FIELD_CONTENT_REVISION));
        try {
            this.tableQueries = new TableQueries(dbSchemaName, tableName, propTableName, queriesConfig,
                    commandsConfig);
        } catch (JsonException e) {
            // A bad query or command configuration stops the handler from being built at all.
            throw new InternalServerErrorException("Invalid queries or commands of table " + tableName + ": "
                    + e.getMessage(), e);
        }
        // A default when none is given, so isErrorType never calls through null.
        this.sqlExceptionHandler = sqlExceptionHandler != null ? sqlExceptionHandler
                : new DefaultSQLExceptionHandler();
        this.metricsCollector = metricsCollector;
        this.resultSetMapper = new DefaultResultSetMapper(this.columnMappings, internalColumns);
    }

    // ---- the table

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public String getSchemaMainTableSql() {
        // Keeps the ${_dbSchema} token, so SQL built from this must pass resolveConfigTokens
        // before it runs; schemaTable qualifies directly instead.
        return "${_dbSchema}." + tableName;
    }

    /**
     * Returns a table as named in the SQL written here, with its schema.
     *
     * @param table the table
     * @return the qualified table
     */
    String schemaTable(String table) {
        // Schema "app" and table "objects" give "app.objects"; a null or empty schema leaves the
        // table unqualified.
        return dbSchemaName == null || dbSchemaName.isEmpty() ? table : dbSchemaName + "." + table;
    }

    @Override
    public ColumnMapping getIdColumn() {
        return idColumn;
    }

    @Override
    public boolean isIdColumn(String columnName) {
        // Ignores case, as unquoted SQL identifiers do, so a name the database reports in upper
        // case still matches.
        return idColumn.dbColName.equalsIgnoreCase(columnName);
    }

    @Override
    public Map<JsonPointer, ColumnMapping> getColumnMappings() {
        return columnMappings;
    }

    @Override
    public ResultSetMapper getResultSetMapper() {
        return resultSetMapper;
    }

    @Override
    public TableQueries getTableQueries() {
        return tableQueries;
    }

    @Override
    public boolean queryIdExists(String queryId) {
        return tableQueries.queryIdExists(queryId);
    }

    @Override
    public OrderByFactory usingOrderBy() {
        return OrderByFactory.NO_NULL_HANDLING_ORDER_BY_FACTORY;
    }

    @Override
    public boolean isErrorType(SQLException ex, ErrorType errorType) {
        return sqlExceptionHandler.isErrorType(ex, errorType);
    }

    @Override
    Paginator getPaginator() {
        return Paginator.KEYSET;
    }

    // ---- SQL fragments

    @Override
    public String getValueForColumn(ColumnMapping.Type type, String columnReference) {
        return columnReference;
    }

    @Override
    public String getEmptyValueForColumn(ColumnMapping.Type type) {
        return getEmptySelectColumn();
    }

    /**
     * Returns the condition that restricts the rows of a query to the collection's object type, or null for a
     * table that keeps one collection only.
     *
     * @param tableAlias the alias of the main table
     * @param bindPrefix the prefix of the bind names added
     * @param replacementTokens the binds
     * @param queryParams the query parameters, holding the object type id
     * @return the condition, or null
     */
    Clause objectTypeCondition(String tableAlias, String bindPrefix, Map<String, Object> replacementTokens,
            JsonValue queryParams) {
        // Null here: queries are not restricted by type, and the filter condition stands alone.
        return null;
    }

    @Override
    public SQLBuilder renderQueryFilter(QueryFilter<JsonPointer> filter, String tableAlias,
            Function<JsonPointer, TableHandler> tableHandlerProvider,
            Function<JsonPointer, String> selectAliasProvider,
            Function<JsonPointer, String> columnNameProvider,
            Function<JsonPointer, ColumnMapping.Type> columnTypeProvider,
            Function<JsonPointer, Boolean> columnIsNotNullProvider,
            Function<JsonPointer, String> mainTableNameProvider,
            Function<JsonPointer, String> mainTableAliasProvider,
            Function<JsonPointer, Optional<Pair<String, String>>> propTableNameProvider,
            String bindPrefix, Map<String, Object> replacementTokens, JsonValue queryParams) {
        final SQLBuilder builder =
                queryBuilder(queryParams, tableAlias, selectAliasProvider, bindPrefix, replacementTokens);
        builder.from(getSchemaMainTableSql(), tableAlias);
        final Clause filterClause = buildQueryFilterClause(builder, filter, columnNameProvider, columnTypeProvider,
                mainTableNameProvider, mainTableAliasProvider, propTableNameProvider, bindPrefix, replacementTokens);
        final Clause typeClause = objectTypeCondition(tableAlias, bindPrefix, replacementTokens, queryParams);
        builder.where(typeClause == null ? filterClause : typeClause.and(filterClause));

        // Without sort keys the rows come by id, so that paging has a stable order.
        final List<SortKey> requestedSortKeys = sortKeys(queryParams.get(QueryConstants.SORT_KEYS));
        final List<SortKey> sortKeys = requestedSortKeys.isEmpty()
                ? Collections.singletonList(SortKey.ascendingOrder(ResourceUtil.RESOURCE_FIELD_CONTENT_ID_POINTER))
                : requestedSortKeys;
        // The sort statements come first because the paginator pages on the columns given by their
        // field-to-column provider.
        final Function<JsonPointer, String> orderByFieldTableColumnProvider = prepareSortKeyStatements(builder,
                sortKeys, tableHandlerProvider, columnNameProvider, columnTypeProvider, columnIsNotNullProvider,
                mainTableNameProvider, mainTableAliasProvider, propTableNameProvider, bindPrefix, replacementTokens);
        getPaginator().preparePaginationStatements(builder, orderByFieldTableColumnProvider, sortKeys, bindPrefix,
                replacementTokens, queryParams.get(QueryConstants.PAGED_RESULTS_COOKIE));
        return builder;
    }

    /**
     * Reads the sort keys of the query parameters: {@link SortKey}s, or their string form ({@code -name}).
     */
    static List<SortKey> sortKeys(JsonValue value) {
        // A null or non-list value gives no keys, which means ordering by id. Null elements are
        // skipped and strings are parsed, "-name" being descending on name.
        final List<SortKey> sortKeys = new ArrayList<>();
        if (value != null && value.isCollection()) {
            for (Object element : value.asList()) {
                if (element instanceof SortKey) {
                    sortKeys.add((SortKey) element);
                } else if (element != null) {
                    sortKeys.add(SortKey.valueOf(element.toString()));
                }
            }
        }
        return sortKeys;
    }

    @Override
    public Clause buildQueryFilterClause(SQLBuilder sql, QueryFilter<JsonPointer> queryFilter,
            Function<JsonPointer, String> columnNameProvider,
            Function<JsonPointer, ColumnMapping.Type> columnTypeProvider,
            Function<JsonPointer, String> mainTableNameProvider,
            Function<JsonPointer, String> mainTableAliasProvider,
            Function<JsonPointer, Optional<Pair<String, String>>> propTableNameProvider,
            String bindPrefix, Map<String, Object> replacementTokens) {
        return queryFilter.accept(new SQLQueryFilterVisitor(SEARCHABLE_LENGTH, sql, columnNameProvider,
                columnTypeProvider, mainTableNameProvider, mainTableAliasProvider, propTableNameProvider,
                bindPrefix), replacementTokens);
    }

    @Override
    public SQLBuilder applyQueryFilter(SQLBuilder builder, QueryFilter<JsonPointer> queryFilter,
            Function<JsonPointer, String> columnNameProvider,
            Function<JsonPointer, ColumnMapping.Type> columnTypeProvider,
            Function<JsonPointer, String> mainTableNameProvider,
            Function<JsonPointer, String> mainTableAliasProvider,
            Function<JsonPointer, Optional<Pair<String, String>>> propTableNameProvider,
            String bindPrefix, Map<String, Object> binds) {
        // andWhere keeps the conditions the select already has.
        return builder.andWhere(buildQueryFilterClause(builder, queryFilter, columnNameProvider, columnTypeProvider,
                mainTableNameProvider, mainTableAliasProvider, propTableNameProvider, bindPrefix, binds));
    }

    @Override
    public SQLBuilder applyQueryFilter(SQLBuilder builder, QueryFilter<JsonPointer> queryFilter, String tableAlias,
            String bindPrefix, Map<String, Object> binds) {
        // Every field maps to this table under the alias. The property table, if any, gets the
        // alias plus "p": "obj" gives "objp".
        return applyQueryFilter(builder, queryFilter, columnNameProvider(), columnTypeProvider(),
                field -> tableName, field -> tableAlias,
                field -> getPropertyTableName().map(propTable -> Pair.of(propTable, tableAlias + "p")),
                bindPrefix, binds);
    }

    /**
     * Returns the column of each mapped field, null for the others.
     *
     * @return the column name provider
     */
    Function<JsonPointer, String> columnNameProvider() {
        // Null tells the filter and sort code that the field is not a column.
        return field -> Optional.ofNullable(columnMappings.get(field)).map(mapping -> mapping.dbColName).orElse(null);
    }

    /**
     * Returns the column type of each mapped field, null for the others.
     *
     * @return the column type provider
     */
    Function<JsonPointer, ColumnMapping.Type> columnTypeProvider() {
        return field -> Optional.ofNullable(columnMappings.get(field)).map(mapping -> mapping.dbColType).orElse(null);
    }

    /**
     * Returns whether the column of each mapped field is never NULL; false for the others.
     *
     * @return the provider
     */
    Function<JsonPointer, Boolean> columnIsNotNullProvider() {
        // Unmapped fields count as nullable.
        return field -> Optional.ofNullable(columnMappings.get(field)).map(mapping -> mapping.dbColIsNotNull)
                .orElse(false);
    }

    /**
     * Returns the select list of every mapped column, qualified by the alias and selected under its name.
     *
     * @param tableAlias the table alias, or null
     * @return the select list
     */
    String selectList(String tableAlias) {
        final List<String> columns = new ArrayList<>();
        for (ColumnMapping mapping : columnMappings.values()) {
            // Qualified and aliased back to its own name, for example "obj.id AS id", so rows read
            // the same with or without the alias. Without an alias the entry is just "id".
            columns.add(tableAlias == null
                    ? mapping.dbColName
                    : tableAlias + "." + mapping.dbColName + " AS " + mapping.dbColName);
        }
        return String.join(", ", columns);
    }

    // ---- queries and commands

    @Override
    public void query(Context context, String type, Map<String, Object> params, Connection connection,
            QueryResourceHandler handler) throws SQLException, ResourceException {
        // Defaults go into params before a query is resolved, so configured queries can use
        // _resource and the paging tokens without the caller giving them. This may ask the
        // database for the type id.
        tableQueries.setDefaultParamsFromParamMap(type, getObjectTypeId(type, connection), params);
        // Only a Boolean true asks for the count; the string "true" does not.
        final boolean countOnly = Boolean.TRUE.equals(params.get(REQUEST_COUNT));
        final Object queryId = params.get(TableQueries.QUERY_ID);
        final PreparedStatement statement;
        final boolean configuredQuery;
        // A _queryId wins when both _queryId and _queryFilter are present.
        if (queryId != null) {
            statement = tableQueries.resolveQuery(tableQueries.getQueryInfo(queryId.toString()), connection, params);
            configuredQuery = true;
        } else if (params.get(TableQueries.QUERY_FILTER) != null) {
            final QueryFilter<JsonPointer> filter;
            try {
                filter = tableQueries.getQueryFilterFromParamMap(params);
            } catch (IllegalArgumentException e) {
                throw new BadRequestException("Invalid query filter: " + e.getMessage(), e);
            }
            final Map<String, Object> binds = new HashMap<>();
            // Select aliases are the column names, as in selectList, so the mapper reads rows the
            // same way whatever query produced them. The filter's binds go into their own map with
            // no prefix, apart from params. The property table is joined as "prop".
            final SQLBuilder select = renderQueryFilter(filter, QUERY_TABLE_ALIAS, field -> this,
                    columnNameProvider(), columnNameProvider(), columnTypeProvider(), columnIsNotNullProvider(),
                    field -> tableName, field -> QUERY_TABLE_ALIAS,
                    field -> getPropertyTableName().map(propTable -> Pair.of(propTable, "prop")),
                    "", binds, json(params));
            final String sql;
            try {
                // toSQL is inside the try too, so a filter the SQL cannot express, or an
                // unresolvable configuration token, becomes a bad request rather than a server
                // error.
                sql = tableQueries.resolveConfigTokens(select.toSQL());
            } catch (IllegalArgumentException | UnsupportedOperationException e) {
                throw new BadRequestException("Unable to run query filter " + filter + ": " + e.getMessage(), e);
            }
            // Bind tokens of the rendered SQL take their values from binds only, never from
            // params.
            statement = tableQueries.resolveQuery(QueryInfo.of(sql), connection, binds);
            configuredQuery = false;
        } else {
            throw new BadRequestException("A query on " + type + " needs a _queryId or a _queryFilter");
        }
        ResultSet resultSet = null;
        try {
            resultSet = executeQuery(statement, "query");
            while (resultSet.next()) {
                if (!handler.handleResource(toResponse(resultSetMapper.mapRow(resultSet, configuredQuery || countOnly)))) {
                    // When the handler returns false, reading stops and the remaining rows are not
                    // fetched.
                    break;
                }
            }
        } catch (SQLException e) {
            // An unknown column comes from the query text or the filter, so it is reported as a
            // bad request. Every other SQLException, such as a deadlock, is rethrown unchanged so
            // its kind can still be read.
            if (isErrorType(e, ErrorType.INVALID_COLUMN)) {
                throw new BadRequestException("The query on " + type + " names an unknown column: "
                        + e.getMessage(), e);
            }
            throw e;
        } finally {
            // Closed on every path: an early stop, a failed execute (resultSet still null) or an
            // exception. The result set is closed before its statement.
            CleanupHelper.loggedClose(resultSet);
            CleanupHelper.loggedClose(statement);
        }
    }

    @Override
    public Integer command(Context context, String type, Map<String, Object> params, Connection connection)
            throws SQLException, ResourceException {
        final Object commandId = params.get(TableQueries.COMMAND_ID);
        final QueryInfo command = tableQueries.getCommandInfo(commandId == null ? null : commandId.toString());
        // putIfAbsent keeps a _resource the caller gave; this writes into the caller's map.
        params.putIfAbsent(TableQueries.RESOURCE, type);
        try (PreparedStatement statement = tableQueries.resolveQuery(command, connection, params)) {
            return executeUpdate(statement, "command");
        }
    }

    /**
     * Runs a query, timed under the operation's name.
     *
     * @param statement the statement
     * @param operation the operation, such as {@code read}
     * @return the result set
     * @throws SQLException if the database fails
     */
    ResultSet executeQuery(PreparedStatement statement, String operation) throws SQLException {
        // Without a collector the statement runs untimed. With one, the time is recorded under
        // repo, jdbc, the operation and the table.
        return metricsCollector == null
                ? statement.executeQuery()
                : metricsCollector.time(metricName(operation), statement::executeQuery);
    }

    /**
     * Runs an insert, update or delete, timed under the operation's name.
     *
     * @param statement the statement
     * @param operation the operation, such as {@code create}
     * @return the number of rows changed
     * @throws SQLException if the database fails
     */
    int executeUpdate(PreparedStatement statement, String operation) throws SQLException {
        return metricsCollector == null
                ? statement.executeUpdate()
                : metricsCollector.time(metricName(operation), statement::executeUpdate);
    }

    private Name metricName(String operation) {
        return Name.name("repo", "jdbc", operation, tableName);
    }

    // ---- objects and revisions

    /**
     * Checks the revision the caller expects against the stored one.
     *
     * @param fullId the object's path
     * @param expected the expected revision; null or {@code *} for any
     * @param current the stored revision, or null if the table keeps none
     * @throws PreconditionFailedException if they differ
     */
    static void checkRevision(String fullId, String expected, String current) throws PreconditionFailedException {
        // Passes when no revision is expected (null or "*") or the table keeps none (current
        // null). Otherwise the match is exact text: expected "3" against stored "3 " fails.
        if (expected != null && !"*".equals(expected) && current != null && !expected.equals(current)) {
            throw new PreconditionFailedException("Object " + fullId + " has revision " + current
                    + ", not the expected " + expected + ": it changed since it was read");
        }
    }

    /**
     * Returns the revision that follows the stored one: the next number, or a new unique value after a revision
     * that is not a number.
     *
     * @param current the stored revision, or null
     * @return the next revision
     */
    static String nextRevision(String current) {
        // A new object, or a table without a revision, starts at "0". A numeric revision is
        // trimmed and raised by one: " 7" gives "8". Text that is not a long, such as "a1" or a
        // number beyond the range of long, gives a random UUID, so the revision still changes.
        if (current == null) {
            return FIRST_REVISION;
        }
        try {
            return Long.toString(Long.parseLong(current.trim()) + 1);
        } catch (NumberFormatException e) {
            return UUID.randomUUID().toString();
        }
    }

    /**
     * Returns a copy of the object with its id and revision set.
     *
     * @param obj the object
     * @param localId the id
     * @param rev the revision
     * @return the copy
     */
    static JsonValue withIdAndRevision(JsonValue obj, String localId, String rev) {
        // A null or JSON-null object becomes an empty map, so the id and revision can still be
        // set. Any _id or _rev it carried is overwritten.
        final JsonValue content = obj == null || obj.isNull() ? json(new LinkedHashMap<String, Object>()) : obj.copy();
        content.put(ResourceResponse.FIELD_CONTENT_ID, localId);
        content.put(ResourceResponse.FIELD_CONTENT_REVISION, rev);
        return content;
    }

    /**
     * Sets a column's parameter from the object.
     *
     * @param statement the statement
     * @param index the parameter index
     * @param mapping the column
     * @param content the object
     * @throws SQLException if the database fails
     * @throws ResourceException if the field's value does not suit the column
     */
    static void setColumnParameter(PreparedStatement statement, int index, ColumnMapping mapping, JsonValue content)
            throws SQLException, ResourceException {
        final Object value;
        // A FULLOBJECT column holds the whole object, not one field.
        if (mapping.dbColType == ColumnMapping.Type.FULLOBJECT) {
            value = content.getObject();
        } else {
            final JsonValue field = content.get(mapping.objectColPointer);
            value = field == null ? null : field.getObject();
        }
        if (value == null) {
            // setNull needs a SQL type: NUMBER columns get NUMERIC, BOOLEAN columns get BOOLEAN,
            // all others VARCHAR. A missing field and a JSON null are both stored as NULL.
            statement.setNull(index, mapping.dbColType == ColumnMapping.Type.NUMBER ? Types.NUMERIC
                    : mapping.dbColType == ColumnMapping.Type.BOOLEAN ? Types.BOOLEAN : Types.VARCHAR);
            return;
        }
        switch (mapping.dbColType) {
        case NUMBER:
            try {
                // Going through text accepts any Java number and numeric strings such as " 42 ".
                // Anything else, such as "abc", is a bad request, not a database error.
                statement.setBigDecimal(index, new BigDecimal(value.toString().trim()));
            } catch (NumberFormatException e) {
                throw new BadRequestException("Field " + mapping.objectColPointer + " must be a number", e);
            }
            break;
        case BOOLEAN:
            // Non-Boolean values are parsed: only "true", in any case, gives true; "yes" or "1"
            // give false.
            statement.setBoolean(index, value instanceof Boolean ? (Boolean) value
                    : Boolean.parseBoolean(value.toString().trim()));
            break;
        case STRING:
            // Maps and lists are stored as JSON text rather than their Java toString form; scalars
            // are stored as their text.
            statement.setString(index, value instanceof Map || value instanceof List
                    ? toJson(value) : value.toString());
            break;
        default:
            // Every other column type takes the value as JSON text.
            statement.setString(index, toJson(value));
        }
    }

    /**
     * Writes a value as JSON text.
     *
     * @param value the value
     * @return the text
     * @throws InternalServerErrorException if it cannot be written
     */
    static String toJson(Object value) throws InternalServerErrorException {
        try {
            // A JsonValue is written as it is; any other value is wrapped first.
            return JsonUtil.writeValueAsString(value instanceof JsonValue ? (JsonValue) value : new JsonValue(value));
        } catch (JsonProcessingException e) {
            throw new InternalServerErrorException("Unable to write the object as JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the object of a row as a resource response.
     *
     * @param content the object
     * @return the response
     */
    static ResourceResponse toResponse(JsonValue content) {
        // The id and revision come from the content itself; a missing or null field gives null.
        return Responses.newResourceResponse(stringOf(content.get(ResourceResponse.FIELD_CONTENT_ID)),
                stringOf(content.get(ResourceResponse.FIELD_CONTENT_REVISION)), content);
    }

    private static String stringOf(JsonValue value) {
        // String.valueOf turns a numeric id or revision into text: 3 gives "3".
        return value == null || value.isNull() ? null : String.valueOf(value.getObject());
    }
}
