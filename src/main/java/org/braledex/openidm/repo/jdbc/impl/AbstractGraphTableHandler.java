/*
 * Implements TableHandler for a handler that owns no table. The read-side SQL helpers return fixed
 * answers: ORDER BY without null handling, pagination through PaginationSelect, column references
 * passed through unchanged, and NULL as the empty value. The create, readForUpdate, update, delete
 * and command methods throw NotSupportedException through notSupported, and most accessors of a
 * table's parts throw UnsupportedOperationException through noTable. Only getPropertyTableName,
 * isIdColumn and queryIdExists answer empty or false instead of throwing. Any TableHandler method
 * not defined here is left to subclasses.
 */
package org.braledex.openidm.repo.jdbc.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.SortKey;
import org.braledex.openidm.repo.jdbc.ColumnMapping;
import org.braledex.openidm.repo.jdbc.ErrorType;
import org.braledex.openidm.repo.jdbc.TableHandler;
import org.braledex.openidm.repo.jdbc.impl.query.TableQueries;
import org.braledex.openidm.repo.util.Clause;
import org.braledex.services.context.Context;
import org.braledex.util.Pair;
import org.braledex.util.query.QueryFilter;

/**
 * Base of the handlers that read objects together with their relationships: they answer reads and queries by
 * joining the tables of other handlers, and own no table. Writes are refused, and asking for a table's parts is an
 * error of the caller.
 */
public abstract class AbstractGraphTableHandler implements TableHandler {

    /**
     * Builds an unchecked exception, not a ResourceException, because asking a graph handler for
     * table parts is a mistake in the calling code rather than in a request; the message names the
     * member asked for.
     */
    private static UnsupportedOperationException noTable(String member) {
        return new UnsupportedOperationException(member + " is not defined for a relationship graph handler,"
                + " which owns no table");
    }

    /**
     * NotSupportedException is a ResourceException, so a refused operation reaches the client as a
     * resource error, and the message points it to the handler of the object's table.
     */
    private static NotSupportedException notSupported(String operation) {
        return new NotSupportedException(operation + " is not supported by the relationship graph handler;"
                + " use the handler of the object's table");
    }

    // ---- what a graph handler has

    @Override
    public OrderByFactory usingOrderBy() {
        // ORDER BY is rendered without any null-ordering clause, for every sort key.
        return OrderByFactory.NO_NULL_HANDLING_ORDER_BY_FACTORY;
    }

    @Override
    public SQLBuilder getPaginationSelect(JsonValue queryParams, String bindPrefix,
            Map<String, Object> replacementTokens) {
        // Passes usingOrderBy() rather than the constant, so a subclass that overrides the factory
        // changes the ordering in paginated selects as well.
        return new PaginationSelect(queryParams, bindPrefix, replacementTokens, usingOrderBy());
    }

    @Override
    public boolean isErrorType(SQLException ex, ErrorType errorType) {
        // Classification relies on XOpenErrorMapping alone, because this handler holds no
        // SQLExceptionHandler of its own.
        return XOpenErrorMapping.isErrorType(ex, errorType);
    }

    @Override
    public String getValueForColumn(ColumnMapping.Type type, String columnReference) {
        // The column reference comes back untouched, with no conversion wrapped around it,
        // whatever the column type.
        return columnReference;
    }

    @Override
    public String getEmptyValueForColumn(ColumnMapping.Type type) {
        // Returns the literal SQL NULL for every column type, so an empty column renders the same
        // whatever its type.
        return "NULL";
    }

    // ---- writes

    @Override
    public ResourceResponse create(Context context, String fullId, String type, String localId, JsonValue obj,
            Connection connection) throws ResourceException {
        // Create throws before touching the connection or the object, so nothing is written.
        throw notSupported("Create");
    }

    @Override
    public ResourceResponse readForUpdate(Context context, String fullId, String type, String localId,
            Connection connection) throws ResourceException {
        // Read for update is refused along with the writes, even though it only reads.
        throw notSupported("Read for update");
    }

    @Override
    public ResourceResponse update(Context context, String fullId, String type, String localId, String rev,
            JsonValue obj, Connection connection) throws ResourceException {
        throw notSupported("Update");
    }

    @Override
    public ResourceResponse delete(Context context, String fullId, String type, String localId, String rev,
            Connection connection) throws ResourceException {
        throw notSupported("Delete");
    }

    @Override
    public Integer command(Context context, String type, Map<String, Object> params, Connection connection)
            throws ResourceException {
        throw notSupported("Command");
    }

    // ---- the parts of a table

    @Override
    public String getTableName() {
        throw noTable("getTableName");
    }

    @Override
    public Optional<String> getPropertyTableName() {
        // Answers empty instead of throwing, so callers that map the property table through
        // Optional treat a graph handler as having none.
        return Optional.empty();
    }

    @Override
    public String getSchemaMainTableSql() {
        throw noTable("getSchemaMainTableSql");
    }

    @Override
    public ColumnMapping getIdColumn() {
        throw noTable("getIdColumn");
    }

    @Override
    public boolean isIdColumn(String columnName) {
        // Answers false for every column name, since there is no id column; unlike getIdColumn, it
        // does not throw.
        return false;
    }

    @Override
    public Map<JsonPointer, ColumnMapping> getColumnMappings() {
        throw noTable("getColumnMappings");
    }

    @Override
    public Collection<ColumnMapping> getColumnMappingsForObjectMapping() {
        throw noTable("getColumnMappingsForObjectMapping");
    }

    @Override
    public ResultSetMapper getResultSetMapper() {
        throw noTable("getResultSetMapper");
    }

    @Override
    public TableQueries getTableQueries() {
        throw noTable("getTableQueries");
    }

    @Override
    public boolean queryIdExists(String queryId) {
        // With no configured queries, every query id is unknown; callers get false here, where
        // getTableQueries would throw.
        return false;
    }

    @Override
    public Long getObjectTypeId(String type, Connection connection) {
        // The object type id depends on a table's type registry, so it is refused without using
        // the connection.
        throw noTable("getObjectTypeId");
    }

    @Override
    public String getReadQuery(String localId, Long objectTypeId, Map<String, Object> binds) {
        throw noTable("getReadQuery");
    }

    @Override
    public SQLBuilder renderObjectTypeSelect(String objectTypeIdBind, String tableAlias) {
        // This renderer and the others below throw before reading any alias, bind map or provider,
        // so nothing is added to the caller's builder or binds.
        throw noTable("renderObjectTypeSelect");
    }

    @Override
    public void renderJoin(SQLBuilder builder, String tableAlias, Clause joinOnClause, Long objectTypeId,
            Map<String, Object> binds) {
        throw noTable("renderJoin");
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
        // Throws for every filter, including one that matches everything, before queryParams or
        // any provider is consulted.
        throw noTable("renderQueryFilter");
    }

    @Override
    public Clause buildQueryFilterClause(SQLBuilder sql, QueryFilter<JsonPointer> queryFilter,
            Function<JsonPointer, String> columnNameProvider,
            Function<JsonPointer, ColumnMapping.Type> columnTypeProvider,
            Function<JsonPointer, String> mainTableNameProvider,
            Function<JsonPointer, String> mainTableAliasProvider,
            Function<JsonPointer, Optional<Pair<String, String>>> propTableNameProvider,
            String bindPrefix, Map<String, Object> replacementTokens) {
        throw noTable("buildQueryFilterClause");
    }

    @Override
    public SQLBuilder applyQueryFilter(SQLBuilder builder, QueryFilter<JsonPointer> queryFilter,
            Function<JsonPointer, String> columnNameProvider,
            Function<JsonPointer, ColumnMapping.Type> columnTypeProvider,
            Function<JsonPointer, String> mainTableNameProvider,
            Function<JsonPointer, String> mainTableAliasProvider,
            Function<JsonPointer, Optional<Pair<String, String>>> propTableNameProvider,
            String bindPrefix, Map<String, Object> binds) {
        // Both applyQueryFilter overloads throw, so neither adds a WHERE clause to the builder
        // passed in.
        throw noTable("applyQueryFilter");
    }

    @Override
    public SQLBuilder applyQueryFilter(SQLBuilder builder, QueryFilter<JsonPointer> queryFilter, String tableAlias,
            String bindPrefix, Map<String, Object> binds) {
        throw noTable("applyQueryFilter");
    }

    @Override
    public String applySortColumnReferenceToSQL(SortKey sortKey, String sortColumnAlias, SQLBuilder builder,
            Function<JsonPointer, String> columnNameProvider,
            Function<JsonPointer, ColumnMapping.Type> columnTypeProvider,
            Function<JsonPointer, Boolean> columnIsNotNullProvider,
            String mainTableAlias,
            Function<JsonPointer, String> mainTableNameProvider,
            Function<JsonPointer, Optional<Pair<String, String>>> propTableNameProvider,
            String propTokenBindName, Map<String, Object> replacementTokens) {
        // Sort keys cannot be turned into column references here, so this throws before the sort
        // column alias or the replacement tokens are used.
        throw noTable("applySortColumnReferenceToSQL");
    }
}
