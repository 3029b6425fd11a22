package org.braledex.openidm.repo.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.SortKey;
import org.braledex.openidm.repo.jdbc.impl.OrderByFactory;
import org.braledex.openidm.repo.jdbc.impl.ResultSetMapper;
import org.braledex.openidm.repo.jdbc.impl.SQLBuilder;
import org.braledex.openidm.repo.jdbc.impl.query.TableQueries;
import org.braledex.openidm.repo.util.Clause;
import org.braledex.services.context.Context;
import org.braledex.util.Pair;
import org.braledex.util.query.QueryFilter;

/**
 * One collection of the repository (a "type" such as {@code managed/user} or {@code link}), kept in SQL tables.
 * <p>
 * The operations run on the connection they are given and neither commit nor roll back: the caller owns the
 * transaction. {@code fullId} is the object's path as the caller sees it (used in messages), {@code type} the
 * collection and {@code localId} the object's id within it.
 * <p>
 * SQL text built here may hold tokens: {@code ${_dbSchema}} and the other configuration tokens that
 * {@link TableQueries#resolveConfigTokens(String)} replaces, and bind tokens {@code ${name}},
 * {@code ${int:name}}, {@code ${bool:name}}, {@code ${number:name}} and {@code ${list:name}} whose values sit in a
 * map of binds (see {@link TableQueries#resolveQuery}).
 */
public interface TableHandler {

    // ---- the table

    /**
     * Returns the name of the main table, without schema.
     *
     * @return the table name
     */
    String getTableName();

    /**
     * Returns the name of the table that holds one searchable row per property of each object, if the objects are
     * kept as generic objects.
     *
     * @return the property table name, or empty for a table with one column per field
     */
    Optional<String> getPropertyTableName();

    /**
     * Returns the main table as named in SQL: {@code ${_dbSchema}.<table>}.
     *
     * @return the main table reference
     */
    String getSchemaMainTableSql();

    /**
     * Returns the mapping of the {@code _id} field, the column that holds the object's id.
     *
     * @return the id column mapping
     */
    ColumnMapping getIdColumn();

    /**
     * Tells whether the column (or select alias) is the id column.
     *
     * @param columnName a column name
     * @return whether it is the id column
     */
    boolean isIdColumn(String columnName);

    /**
     * Returns the columns of the main table, by field, in table order.
     *
     * @return the column mappings
     */
    Map<JsonPointer, ColumnMapping> getColumnMappings();

    /**
     * Returns the columns an object is built from.
     *
     * @return the columns read to build an object
     */
    Collection<ColumnMapping> getColumnMappingsForObjectMapping();

    /**
     * Returns the mapper that turns this table's rows into objects.
     *
     * @return the result set mapper
     */
    ResultSetMapper getResultSetMapper();

    /**
     * Returns the configured queries and commands of this table.
     *
     * @return the table queries
     */
    TableQueries getTableQueries();

    /**
     * Tells whether a query of that id is configured.
     *
     * @param queryId the query id
     * @return whether it exists
     */
    boolean queryIdExists(String queryId);

    /**
     * Returns the database id of the collection's object type, for tables that keep several collections apart by
     * type.
     *
     * @param type the collection
     * @param connection the connection
     * @return the type id, or null if the table keeps no types or the collection has none yet
     * @throws ResourceException if the database fails
     */
    Long getObjectTypeId(String type, Connection connection) throws ResourceException;

    /**
     * Returns the factory of the ORDER BY terms of this dialect.
     *
     * @return the order-by factory
     */
    OrderByFactory usingOrderBy();

    /**
     * Tells whether the exception is of the given kind, for this table's database.
     *
     * @param ex the exception
     * @param errorType the kind of failure
     * @return whether it is of that kind
     */
    boolean isErrorType(SQLException ex, ErrorType errorType);

    // ---- SQL fragments

    /**
     * Returns the select expression that reads a column of that type in a union of selects.
     *
     * @param type the column type
     * @param columnReference the qualified column
     * @return the select expression
     */
    String getValueForColumn(ColumnMapping.Type type, String columnReference);

    /**
     * Returns a NULL of that column type, to stand in for a column that one branch of a union lacks.
     *
     * @param type the column type
     * @return the select expression
     */
    String getEmptyValueForColumn(ColumnMapping.Type type);

    /**
     * Returns a select of one object, with tokens, selecting every mapped column under its column name.
     *
     * @param localId the object id
     * @param objectTypeId the object type id (see {@link #getObjectTypeId})
     * @param binds the map that receives the values of the select's bind tokens
     * @return the select
     */
    String getReadQuery(String localId, Long objectTypeId, Map<String, Object> binds);

    /**
     * Returns a select, with paging, of this dialect.
     *
     * @param queryParams the query parameters (see {@link org.braledex.openidm.repo.QueryConstants})
     * @param bindPrefix the prefix of the bind names it adds
     * @param replacementTokens the binds
     * @return the select
     */
    SQLBuilder getPaginationSelect(JsonValue queryParams, String bindPrefix, Map<String, Object> replacementTokens);

    /**
     * Returns a select of this table's objects of one type, selecting every mapped column under its column name.
     *
     * @param objectTypeIdBind the name of the bind holding the object type id
     * @param tableAlias the alias of the main table
     * @return the select, to be completed with more columns, joins and conditions
     */
    SQLBuilder renderObjectTypeSelect(String objectTypeIdBind, String tableAlias);

    /**
     * Joins this table, restricted to one object type, to the builder (an inner join: rows without a match in this
     * table drop out).
     *
     * @param builder the select to join to
     * @param tableAlias the alias of this table
     * @param joinOnClause the join condition
     * @param objectTypeId the object type id
     * @param binds the binds
     */
    void renderJoin(SQLBuilder builder, String tableAlias, Clause joinOnClause, Long objectTypeId,
            Map<String, Object> binds);

    /**
     * Builds the select of a query filter, with the sort keys, paging and count of the query parameters.
     *
     * @param filter the query filter
     * @param tableAlias the alias of the main table
     * @param tableHandlerProvider the handler of each field
     * @param selectAliasProvider the select alias of each field's column (null: the column name)
     * @param columnNameProvider the column of each field (null: not a column)
     * @param columnTypeProvider the column type of each field
     * @param columnIsNotNullProvider whether each field's column is never NULL
     * @param mainTableNameProvider the main table of each field
     * @param mainTableAliasProvider the alias of the main table of each field
     * @param propTableNameProvider the property table and its alias of each field
     * @param bindPrefix the prefix of the bind names added
     * @param replacementTokens the binds
     * @param queryParams the query parameters
     * @return the select
     */
    SQLBuilder renderQueryFilter(QueryFilter<JsonPointer> filter, String tableAlias,
            Function<JsonPointer, TableHandler> tableHandlerProvider,
            Function<JsonPointer, String> selectAliasProvider,
            Function<JsonPointer, String> columnNameProvider,
            Function<JsonPointer, ColumnMapping.Type> columnTypeProvider,
            Function<JsonPointer, Boolean> columnIsNotNullProvider,
            Function<JsonPointer, String> mainTableNameProvider,
            Function<JsonPointer, String> mainTableAliasProvider,
            Function<JsonPointer, Optional<Pair<String, String>>> propTableNameProvider,
            String bindPrefix, Map<String, Object> replacementTokens, JsonValue queryParams);

    /**
     * Turns a query filter into a condition.
     *
     * @param sql the select the condition is for
     * @param queryFilter the filter
     * @param columnNameProvider the column of each field
     * @param columnTypeProvider the column type of each field
     * @param mainTableNameProvider the main table of each field
     * @param mainTableAliasProvider the alias of the main table of each field
     * @param propTableNameProvider the property table and its alias of each field
     * @param bindPrefix the prefix of the bind names added
     * @param replacementTokens the binds
     * @return the condition
     */
    Clause buildQueryFilterClause(SQLBuilder sql, QueryFilter<JsonPointer> queryFilter,
            Function<JsonPointer, String> columnNameProvider,
            Function<JsonPointer, ColumnMapping.Type> columnTypeProvider,
            Function<JsonPointer, String> mainTableNameProvider,
            Function<JsonPointer, String> mainTableAliasProvider,
            Function<JsonPointer, Optional<Pair<String, String>>> propTableNameProvider,
            String bindPrefix, Map<String, Object> replacementTokens);

    /**
     * Adds a query filter to the conditions of the select.
     *
     * @param builder the select
     * @param queryFilter the filter
     * @param columnNameProvider the column of each field
     * @param columnTypeProvider the column type of each field
     * @param mainTableNameProvider the main table of each field
     * @param mainTableAliasProvider the alias of the main table of each field
     * @param propTableNameProvider the property table and its alias of each field
     * @param bindPrefix the prefix of the bind names added
     * @param binds the binds
     * @return the select
     */
    SQLBuilder applyQueryFilter(SQLBuilder builder, QueryFilter<JsonPointer> queryFilter,
            Function<JsonPointer, String> columnNameProvider,
            Function<JsonPointer, ColumnMapping.Type> columnTypeProvider,
            Function<JsonPointer, String> mainTableNameProvider,
            Function<JsonPointer, String> mainTableAliasProvider,
            Function<JsonPointer, Optional<Pair<String, String>>> propTableNameProvider,
            String bindPrefix, Map<String, Object> binds);

    /**
     * Adds a query filter on this table, under the alias, to the conditions of the select.
     *
     * @param builder the select
     * @param queryFilter the filter
     * @param tableAlias the alias of this table in the select
     * @param bindPrefix the prefix of the bind names added
     * @param binds the binds
     * @return the select
     */
    SQLBuilder applyQueryFilter(SQLBuilder builder, QueryFilter<JsonPointer> queryFilter, String tableAlias,
            String bindPrefix, Map<String, Object> binds);

    /**
     * Selects and orders by the column of one sort key, joining the property table if the field has no column.
     *
     * @param sortKey the sort key
     * @param sortColumnAlias the select alias of the sort column
     * @param builder the select
     * @param columnNameProvider the column of each field
     * @param columnTypeProvider the column type of each field
     * @param columnIsNotNullProvider whether each field's column is never NULL
     * @param mainTableAlias the alias of the main table
     * @param mainTableNameProvider the main table of each field
     * @param propTableNameProvider the property table and its alias of each field
     * @param propTokenBindName the bind name of the property key
     * @param replacementTokens the binds
     * @return the column reference sorted on
     */
    String applySortColumnReferenceToSQL(SortKey sortKey, String sortColumnAlias, SQLBuilder builder,
            Function<JsonPointer, String> columnNameProvider,
            Function<JsonPointer, ColumnMapping.Type> columnTypeProvider,
            Function<JsonPointer, Boolean> columnIsNotNullProvider,
            String mainTableAlias,
            Function<JsonPointer, String> mainTableNameProvider,
            Function<JsonPointer, Optional<Pair<String, String>>> propTableNameProvider,
            String propTokenBindName, Map<String, Object> replacementTokens);

    // ---- operations

    /**
     * Stores a new object. Its {@code _id} is set to {@code localId} and its {@code _rev} to the first revision.
     *
     * @param context the request context
     * @param fullId the object's path
     * @param type the collection
     * @param localId the object id
     * @param obj the object
     * @param connection the connection
     * @return the stored object
     * @throws SQLException if the database fails
     * @throws ResourceException {@link org.braledex.openidm.repo.util.NoRetryPreconditionFailedException} if an
     *         object with that id exists, or another failure
     */
    ResourceResponse create(Context context, String fullId, String type, String localId, JsonValue obj,
            Connection connection) throws SQLException, ResourceException;

    /**
     * Reads an object.
     *
     * @param context the request context
     * @param fullId the object's path
     * @param type the collection
     * @param localId the object id
     * @param connection the connection
     * @return the object
     * @throws SQLException if the database fails
     * @throws IOException a {@link org.braledex.json.resource.NotFoundException} if there is no such object, or
     *         another {@link ResourceException}
     */
    ResourceResponse read(Context context, String fullId, String type, String localId, Connection connection)
            throws SQLException, IOException;

    /**
     * Reads an object and locks its row until the transaction ends.
     *
     * @param context the request context
     * @param fullId the object's path
     * @param type the collection
     * @param localId the object id
     * @param connection the connection, in a transaction
     * @return the object
     * @throws SQLException if the database fails
     * @throws ResourceException a {@link org.braledex.json.resource.NotFoundException} if there is no such object
     */
    ResourceResponse readForUpdate(Context context, String fullId, String type, String localId,
            Connection connection) throws SQLException, ResourceException;

    /**
     * Replaces an object, if its revision matches, and gives it the next revision.
     *
     * @param context the request context
     * @param fullId the object's path
     * @param type the collection
     * @param localId the object id
     * @param rev the expected revision; null or {@code *} for any
     * @param obj the new object
     * @param connection the connection, in a transaction
     * @return the stored object
     * @throws SQLException if the database fails
     * @throws ResourceException a {@link org.braledex.json.resource.NotFoundException} if there is no such object,
     *         a {@link org.braledex.json.resource.PreconditionFailedException} if the revision differs
     */
    ResourceResponse update(Context context, String fullId, String type, String localId, String rev,
            JsonValue obj, Connection connection) throws SQLException, ResourceException;

    /**
     * Deletes an object, if its revision matches.
     *
     * @param context the request context
     * @param fullId the object's path
     * @param type the collection
     * @param localId the object id
     * @param rev the expected revision; null or {@code *} for any
     * @param connection the connection, in a transaction
     * @return the deleted object
     * @throws SQLException if the database fails
     * @throws ResourceException a {@link org.braledex.json.resource.NotFoundException} if there is no such object,
     *         a {@link org.braledex.json.resource.PreconditionFailedException} if the revision differs
     */
    ResourceResponse delete(Context context, String fullId, String type, String localId, String rev,
            Connection connection) throws SQLException, ResourceException;

    /**
     * Runs a query and hands each result to the handler, until it returns false. The parameters hold either
     * {@code _queryId} (a configured query, whose tokens take their values from the parameters) or
     * {@code _queryFilter} (a {@code QueryFilter<JsonPointer>}, or its string form), plus the keys of
     * {@link org.braledex.openidm.repo.QueryConstants} and {@code requestCount} (true: one result holding
     * {@code total}, the number of matches). The map receives default values ({@code _resource}, the paging
     * parameters).
     *
     * @param context the request context
     * @param type the collection
     * @param params the query parameters
     * @param connection the connection
     * @param handler the result handler
     * @throws SQLException if the database fails
     * @throws ResourceException a {@link org.braledex.json.resource.BadRequestException} for an unknown query id,
     *         a missing parameter or an unusable filter
     */
    void query(Context context, String type, Map<String, Object> params, Connection connection,
            QueryResourceHandler handler) throws SQLException, ResourceException;

    /**
     * Runs the configured command named by the parameter {@code commandId}; its tokens take their values from the
     * parameters.
     *
     * @param context the request context
     * @param type the collection
     * @param params the command parameters
     * @param connection the connection
     * @return the number of rows changed
     * @throws SQLException if the database fails
     * @throws ResourceException a {@link org.braledex.json.resource.BadRequestException} for an unknown command or
     *         a missing parameter
     */
    Integer command(Context context, String type, Map<String, Object> params, Connection connection)
            throws SQLException, ResourceException;
}
