package org.braledex.openidm.repo.jdbc.impl;

import static org.braledex.openidm.repo.util.Clauses.col;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.crypto.CryptoService;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.repo.jdbc.ColumnMapping;
import org.braledex.openidm.repo.jdbc.ErrorType;
import org.braledex.openidm.repo.jdbc.SQLExceptionHandler;
import org.braledex.openidm.repo.jdbc.impl.query.QueryInfo;
import org.braledex.openidm.repo.util.Clause;
import org.braledex.openidm.repo.util.Clauses;
import org.braledex.openidm.repo.util.NoRetryPreconditionFailedException;
import org.braledex.services.context.Context;

/**
 * The handler of a collection kept in a table of its own, one column per mapped field; fields without a column are
 * not kept, unless a {@code FULLOBJECT} column keeps the whole object.
 * <p>
 * The mapping is an object of field to column (see {@link ColumnMapping#fromConfig(String, Object)}), for example
 * {@code {"_id": "objectid", "_rev": "rev", "linkType": "linktype", "firstId": "firstid"}}. {@code _id} must be
 * mapped; {@code _rev} should be (without it there is no revision check, and the object cannot be the origin or
 * target of a relationship read).
 */
public class ExplicitTableHandler extends BaseTableHandler {

    /** The bind of the object id in {@link #getReadQuery}. */
    private static final String READ_LOCAL_ID_BIND = "_readLocalId";

    /** The read of one object by id, with the token {@code ${objectid}}. */
    String readQueryStr;
    /** The read of one object by id, locking its row, with one placeholder for the id. */
    String readForUpdateQueryStr;

    /**
     * The INSERT and UPDATE placeholders follow the iteration order of columnMappings, which is
     * also the order in which create and update bind the values.
     */
    private final String createQueryStr;
    private final String updateQueryStr;
    private final String deleteQueryStr;
    /**
     * Every mapped column except the id. Update sets these in this order and binds the id last, in
     * the WHERE.
     */
    private final List<ColumnMapping> updatedColumns;

    /**
     * Builds the handler of an explicit table.
     *
     * @param tableName the table
     * @param mapping the mapping of field to column
     * @param dbSchemaName the schema, or null
     * @param queriesConfig the configured queries (id to SQL)
     * @param commandsConfig the configured commands (id to SQL)
     * @param sqlExceptionHandler the reader of the dialect's exceptions
     * @param cryptoServiceAccessor the crypto service; the values of explicit columns are stored as given (values
     *        that must be encrypted arrive encrypted, as JSON objects), so this handler does not call it
     * @param metricsCollector the collector of timings, or null
     * @throws InternalServerErrorException if the mapping is invalid
     */
    ExplicitTableHandler(String tableName, Map<String, Object> mapping, String dbSchemaName,
            JsonValue queriesConfig, JsonValue commandsConfig, SQLExceptionHandler sqlExceptionHandler,
            Supplier<CryptoService> cryptoServiceAccessor, MetricsCollector metricsCollector)
            throws InternalServerErrorException {
        // An explicit table has no internal columns beyond its mapping and no property table,
        // hence the empty set and the null.
        super(tableName, dbSchemaName, readMapping(tableName, mapping), Collections.emptySet(), null,
                queriesConfig, commandsConfig,
                sqlExceptionHandler, metricsCollector);
        final String mainTable = schemaTable(tableName);
        final String columns = selectList(null);
        // ${objectid} is a token that read resolves through tableQueries. readForUpdate binds the
        // id at a single plain placeholder instead.
        readQueryStr = "SELECT " + columns + " FROM " + mainTable + " WHERE " + idColumn.dbColName + " = ${objectid}";
        readForUpdateQueryStr = "SELECT " + columns + " FROM " + mainTable + " WHERE " + idColumn.dbColName
                + " = ? FOR UPDATE";
        // One placeholder per mapped column, the id included. Example: with objectid, rev and
        // linktype mapped, the values part is (?, ?, ?).
        createQueryStr = "INSERT INTO " + mainTable + " (" + columns + ") VALUES ("
                + columnMappings.values().stream().map(column -> "?").collect(Collectors.joining(", ")) + ")";
        updatedColumns = columnMappings.values().stream()
                .filter(column -> !column.equals(idColumn))
                .collect(Collectors.toList());
        updateQueryStr = "UPDATE " + mainTable + " SET "
                + updatedColumns.stream().map(column -> column.dbColName + " = ?").collect(Collectors.joining(", "))
                + " WHERE " + idColumn.dbColName + " = ?";
        deleteQueryStr = "DELETE FROM " + mainTable + " WHERE " + idColumn.dbColName + " = ?";
    }

    private static Map<JsonPointer, ColumnMapping> readMapping(String tableName, Map<String, Object> mapping)
            throws InternalServerErrorException {
        // A null or empty mapping has no id column, so it is refused before any SQL is built.
        if (mapping == null || mapping.isEmpty()) {
            throw new InternalServerErrorException("Table " + tableName + " has no column mapping");
        }
        try {
            // Invalid entries arrive as IllegalArgumentException and become a configuration error
            // that names the table.
            return ColumnMapping.fromConfig(mapping);
        } catch (IllegalArgumentException e) {
            throw new InternalServerErrorException("Invalid mapping of table " + tableName + ": " + e.getMessage(), e);
        }
    }

    // ---- the table

    @Override
    public Optional<String> getPropertyTableName() {
        // There is no property table; fields live only in their mapped columns.
        return Optional.empty();
    }

    @Override
    public Collection<ColumnMapping> getColumnMappingsForObjectMapping() {
        return columnMappings.values();
    }

    @Override
    public Long getObjectTypeId(String type, Connection connection) {
        // The table holds one collection and has no object type id, so callers always get null.
        return null;
    }

    // ---- SQL fragments

    @Override
    public String getReadQuery(String localId, Long objectTypeId, Map<String, Object> binds) {
        // The id is bound by name rather than written into the SQL text.
        binds.put(READ_LOCAL_ID_BIND, localId);
        return "SELECT " + selectList(QUERY_TABLE_ALIAS) + " FROM " + getSchemaMainTableSql() + " "
                + QUERY_TABLE_ALIAS + " WHERE "
                + col(QUERY_TABLE_ALIAS, idColumn.dbColName).eq(READ_LOCAL_ID_BIND, binds).toSQL();
    }

    @Override
    public SQLBuilder renderObjectTypeSelect(String objectTypeIdBind, String tableAlias) {
        final SQLBuilder select = new SelectBuilder(usingOrderBy()).from(getSchemaMainTableSql(), tableAlias);
        columnMappings.values().forEach(mapping ->
                select.addColumn(Clauses.col(tableAlias, mapping.dbColName).toSQL(), mapping.dbColName));
        return select;
    }

    @Override
    public void renderJoin(SQLBuilder builder, String tableAlias, Clause joinOnClause, Long objectTypeId,
            Map<String, Object> binds) {
        // Unlike the generic table, no type condition is added here; the caller's ON clause is
        // used as given.
        builder.join(getSchemaMainTableSql(), tableAlias).on(joinOnClause);
    }

    // ---- operations

    @Override
    public ResourceResponse create(Context context, String fullId, String type, String localId, JsonValue obj,
            Connection connection) throws SQLException, ResourceException {
        // Without a client-given id, a random UUID becomes the id.
        final String id = localId != null ? localId : UUID.randomUUID().toString();
        // The id and first revision are written into the content before binding, so their columns
        // and the response both carry them.
        final JsonValue content = withIdAndRevision(obj, id, FIRST_REVISION);
        try (PreparedStatement statement = connection.prepareStatement(createQueryStr)) {
            int index = 1;
            for (ColumnMapping mapping : columnMappings.values()) {
                setColumnParameter(statement, index++, mapping, content);
            }
            executeUpdate(statement, "create");
        } catch (SQLException e) {
            // A unique-key clash means the id is taken. It is reported as a precondition failure
            // that must not be retried; any other SQL error is rethrown as is.
            if (isErrorType(e, ErrorType.DUPLICATE_ENTRY)) {
                throw new NoRetryPreconditionFailedException("Create rejected: object " + fullId + " exists already",
                        e);
            }
            throw e;
        }
        return toResponse(content);
    }

    @Override
    public ResourceResponse read(Context context, String fullId, String type, String localId, Connection connection)
            throws SQLException, ResourceException {
        final Map<String, Object> binds = new HashMap<>();
        // Fills the ${objectid} token of readQueryStr.
        binds.put("objectid", localId);
        try (PreparedStatement statement = tableQueries.resolveQuery(
                QueryInfo.of(tableQueries.resolveConfigTokens(readQueryStr)), connection, binds);
             ResultSet resultSet = executeQuery(statement, "read")) {
            if (!resultSet.next()) {
                throw new NotFoundException("Object " + fullId + " not found in " + type);
            }
            return toResponse(resultSetMapper.mapRow(resultSet, false));
        }
    }

    @Override
    public ResourceResponse readForUpdate(Context context, String fullId, String type, String localId,
            Connection connection) throws SQLException, ResourceException {
        // FOR UPDATE locks the row until the transaction ends, so the revision read here cannot
        // change before update or delete writes.
        try (PreparedStatement statement = connection.prepareStatement(readForUpdateQueryStr)) {
            statement.setString(1, localId);
            try (ResultSet resultSet = executeQuery(statement, "read")) {
                if (!resultSet.next()) {
                    throw new NotFoundException("Object " + fullId + " not found in " + type);
                }
                return toResponse(resultSetMapper.mapRow(resultSet, false));
            }
        }
    }

    @Override
    public ResourceResponse update(Context context, String fullId, String type, String localId, String rev,
            JsonValue obj, Connection connection) throws SQLException, ResourceException {
        // The locked read comes first, so the revision check and the write see the same row. A
        // missing object ends here with NotFoundException.
        final ResourceResponse existing = readForUpdate(context, fullId, type, localId, connection);
        checkRevision(fullId, rev, existing.getRevision());
        // Without a _rev column no revision is kept, and the new one stays null.
        final String newRevision = revColumn == null ? null : nextRevision(existing.getRevision());
        final JsonValue content = withIdAndRevision(obj, localId, newRevision);
        try (PreparedStatement statement = connection.prepareStatement(updateQueryStr)) {
            int index = 1;
            for (ColumnMapping mapping : updatedColumns) {
                setColumnParameter(statement, index++, mapping, content);
            }
            // The id goes after all updated columns, to fill the WHERE.
            statement.setString(index, localId);
            executeUpdate(statement, "update");
        }
        return toResponse(content);
    }

    @Override
    public ResourceResponse delete(Context context, String fullId, String type, String localId, String rev,
            Connection connection) throws SQLException, ResourceException {
        // The locked read comes first, so the object returned is the state that was deleted, and
        // the revision check is made against it.
        final ResourceResponse existing = readForUpdate(context, fullId, type, localId, connection);
        checkRevision(fullId, rev, existing.getRevision());
        try (PreparedStatement statement = connection.prepareStatement(deleteQueryStr)) {
            statement.setString(1, localId);
            executeUpdate(statement, "delete");
        }
        return existing;
    }
}
