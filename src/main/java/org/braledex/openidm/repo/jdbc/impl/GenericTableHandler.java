package org.braledex.openidm.repo.jdbc.impl;

import static org.braledex.openidm.repo.util.Clauses.col;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.repo.jdbc.ColumnMapping;
import org.braledex.openidm.repo.jdbc.ErrorType;
import org.braledex.openidm.repo.jdbc.SQLExceptionHandler;
import org.braledex.openidm.repo.jdbc.impl.query.TableQueries;
import org.braledex.openidm.repo.util.Clause;
import org.braledex.openidm.repo.util.Clauses;
import org.braledex.openidm.repo.util.NoRetryPreconditionFailedException;
import org.braledex.services.context.Context;

/**
 * The handler of collections kept as generic objects: any fields, stored whole as JSON in a main table, with one
 * row per searchable value in a property table, so that query filters can test any field. Several collections may
 * share the tables; each row carries the id of its collection's object type.
 * <p>
 * Tables (names from the configuration, schema in front):
 * <ul>
 * <li>{@code objecttypes (id BIGINT auto-increment PRIMARY KEY, objecttype VARCHAR(255) UNIQUE NOT NULL)}, shared
 * by all generic tables;</li>
 * <li>the main table {@code (id BIGINT auto-increment PRIMARY KEY, objecttypes_id BIGINT NOT NULL, objectid
 * VARCHAR(255) NOT NULL, rev VARCHAR(38) NOT NULL, fullobject MEDIUMTEXT, <extra columns>,
 * UNIQUE (objecttypes_id, objectid))};</li>
 * <li>the property table {@code (<main table>_id BIGINT NOT NULL REFERENCES <main table>(id) ON DELETE CASCADE,
 * propkey VARCHAR(255) NOT NULL, proptype VARCHAR(32), propvalue VARCHAR(2000))}.</li>
 * </ul>
 * A property row holds the field as a JSON pointer ({@code /name}; the elements of a list are stored under the
 * list's own pointer, so that {@code emails eq "x"} tests every element), the value's Java type
 * ({@code java.lang.String}, {@code java.lang.Integer}, {@code java.lang.Long}, {@code java.lang.Double},
 * {@code java.lang.Boolean}) and the value as text, cut to 2000 characters.
 * <p>
 * Configuration: {@code {"mainTable": "...", "propertiesTable": "...", "searchableDefault": true,
 * "properties": {"/field": {"searchable": false}}, "columns": {"/field": "column", ...}}}. {@code properties} turns
 * searching off (or on) for a field and what lies below it. {@code columns} adds explicit columns to the main table
 * (see {@link ColumnMapping#fromConfig(String, Object)}), kept beside the whole object and queried directly; the
 * relationships table uses them for the six fields that identify the two ends of each edge.
 */
public class GenericTableHandler extends BaseTableHandler {

    /** The table of the object types. */
    static final String OBJECT_TYPES_TABLE = "objecttypes";

    /** The columns of the main table that are not fields of the object. */
    private static final Set<String> INTERNAL_COLUMNS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("id", "objecttypes_id")));

    /**
     * Names of the binds that getReadQuery adds to the caller's map.
     */
    private static final String READ_LOCAL_ID_BIND = "_readLocalId";
    private static final String READ_TYPE_ID_BIND = "_readTypeId";

    private final String propTableName;
    private final boolean searchableDefault;
    private final Map<JsonPointer, Boolean> searchable;
    private final List<ColumnMapping> extraColumns;
    /**
     * The select list puts the row's database id in front, so readRow can read it under the name
     * id.
     */
    private final String selectColumns;

    /**
     * Builds the handler of a generic table.
     *
     * @param tableConfig the table configuration (see the class description)
     * @param dbSchemaName the schema, or null
     * @param queriesConfig the configured queries (id to SQL)
     * @param commandsConfig the configured commands (id to SQL)
     * @param sqlExceptionHandler the reader of the dialect's exceptions
     * @param metricsCollector the collector of timings, or null
     * @throws InternalServerErrorException if the configuration is invalid
     */
    GenericTableHandler(JsonValue tableConfig, String dbSchemaName, JsonValue queriesConfig,
            JsonValue commandsConfig, SQLExceptionHandler sqlExceptionHandler, MetricsCollector metricsCollector)
            throws InternalServerErrorException {
        // The names are checked while super's arguments are built, so a missing or empty mainTable
        // or propertiesTable stops construction.
        super(requiredName(tableConfig, "mainTable"), dbSchemaName, mappings(tableConfig), INTERNAL_COLUMNS,
                requiredName(tableConfig, "propertiesTable"), queriesConfig, commandsConfig, sqlExceptionHandler,
                metricsCollector);
        this.propTableName = requiredName(tableConfig, "propertiesTable");
        // A field with no setting of its own, and none above it, is searchable unless
        // searchableDefault is false.
        this.searchableDefault = tableConfig.get("searchableDefault").defaultTo(true).asBoolean();
        final Map<JsonPointer, Boolean> searchableFields = new LinkedHashMap<>();
        final JsonValue properties = tableConfig.get("properties");
        if (properties.isMap()) {
            for (String field : properties.keys()) {
                final JsonValue property = properties.get(field);
                // Entries that are not objects, or that lack a boolean searchable, are ignored
                // rather than refused.
                if (property.isMap() && property.get("searchable").isBoolean()) {
                    searchableFields.put(new JsonPointer(field), property.get("searchable").asBoolean());
                }
            }
        }
        this.searchable = Collections.unmodifiableMap(searchableFields);
        final List<ColumnMapping> extras = new ArrayList<>();
        // Only the configured extra columns go here. id, rev and fullobject are bound at fixed
        // positions in create and update.
        for (ColumnMapping mapping : columnMappings.values()) {
            if (!mapping.equals(idColumn) && !mapping.equals(revColumn)
                    && mapping.dbColType != ColumnMapping.Type.FULLOBJECT) {
                extras.add(mapping);
            }
        }
        this.extraColumns = Collections.unmodifiableList(extras);
        this.selectColumns = "id, " + selectList(null);
    }

    private static String requiredName(JsonValue tableConfig, String key) throws InternalServerErrorException {
        final JsonValue name = tableConfig.get(key);
        // A missing, non-string or empty name is a configuration error; the message shows the
        // whole table configuration.
        if (!name.isString() || name.asString().isEmpty()) {
            throw new InternalServerErrorException("The generic table configuration has no " + key + ": "
                    + tableConfig);
        }
        return name.asString();
    }

    private static Map<JsonPointer, ColumnMapping> mappings(JsonValue tableConfig)
            throws InternalServerErrorException {
        final Map<JsonPointer, ColumnMapping> mappings = new LinkedHashMap<>();
        // _id and _rev always map to objectid and rev. They are put first so that no configured
        // column can take them.
        final ColumnMapping id = new ColumnMapping(new JsonPointer("_id"), "objectid", ColumnMapping.Type.STRING, true);
        final ColumnMapping rev = new ColumnMapping(new JsonPointer("_rev"), "rev", ColumnMapping.Type.STRING, true);
        mappings.put(id.objectColPointer, id);
        mappings.put(rev.objectColPointer, rev);
        final JsonValue columns = tableConfig.get("columns");
        if (columns.isMap()) {
            try {
                for (ColumnMapping mapping : ColumnMapping.fromConfig(columns.asMap()).values()) {
                    // A column for the root (the empty pointer) would clash with fullobject, and
                    // one for _id, _rev or a repeated field would replace an earlier mapping, so
                    // both are refused.
                    if (mapping.objectColPointer.isEmpty() || mappings.containsKey(mapping.objectColPointer)) {
                        throw new IllegalArgumentException("Column " + mapping.dbColName
                                + " maps a field the table keeps already: " + mapping.objectColPointer);
                    }
                    mappings.put(mapping.objectColPointer, mapping);
                }
            } catch (IllegalArgumentException e) {
                throw new InternalServerErrorException("Invalid columns of generic table: " + e.getMessage(), e);
            }
        }
        // The whole object maps to the root pointer and comes last. Its empty pointer is the one
        // mapping that collectProperties exempts from the column check.
        final ColumnMapping full = new ColumnMapping(new JsonPointer(), "fullobject", ColumnMapping.Type.FULLOBJECT,
                false);
        mappings.put(full.objectColPointer, full);
        return mappings;
    }

    // ---- the table

    @Override
    public Optional<String> getPropertyTableName() {
        return Optional.of(propTableName);
    }

    @Override
    public Collection<ColumnMapping> getColumnMappingsForObjectMapping() {
        // The extra columns repeat fields of the whole object.
        final List<ColumnMapping> columns = new ArrayList<>(columnMappings.values());
        columns.removeAll(extraColumns);
        return columns;
    }

    @Override
    public Long getObjectTypeId(String type, Connection connection) throws ResourceException {
        try {
            // A type never stored yields null, not an error; only SQL failures become
            // InternalServerErrorException.
            return findObjectTypeId(type, connection);
        } catch (SQLException e) {
            throw new InternalServerErrorException("Unable to read the object type " + type + ": " + e.getMessage(),
                    e);
        }
    }

    private Long findObjectTypeId(String type, Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT id FROM " + schemaTable(OBJECT_TYPES_TABLE) + " WHERE objecttype = ?")) {
            statement.setString(1, type);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getLong(1) : null;
            }
        }
    }

    /**
     * Returns the collection's object type id, adding the type if it has none yet.
     */
    private long getOrCreateObjectTypeId(String type, Connection connection) throws SQLException {
        // Look up first, so that an existing type needs no write.
        final Long existing = findObjectTypeId(type, connection);
        if (existing != null) {
            return existing;
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO " + schemaTable(OBJECT_TYPES_TABLE) + " (objecttype) VALUES (?)", new String[] {"id"})) {
            statement.setString(1, type);
            statement.executeUpdate();
            // If no generated key comes back, the id is read back below, as after a clash.
            try (ResultSet keys = statement.getGeneratedKeys()) {
                if (keys.next()) {
                    return keys.getLong(1);
                }
            }
        } catch (SQLException e) {
            // Another transaction added the type meanwhile.
            if (!isErrorType(e, ErrorType.DUPLICATE_ENTRY)) {
                throw e;
            }
        }
        // Reached after a clash with another transaction's insert, or when no key came back. The
        // type must exist by now; if it does not, the add failed.
        final Long added = findObjectTypeId(type, connection);
        if (added == null) {
            throw new SQLException("Unable to add the object type " + type);
        }
        return added;
    }

    @Override
    Clause objectTypeCondition(String tableAlias, String bindPrefix, Map<String, Object> replacementTokens,
            JsonValue queryParams) {
        final String bind = bindPrefix + "otypeid";
        final JsonValue typeId = queryParams.get(TableQueries.RESOURCE_TYPE_ID);
        // A missing or non-numeric type id binds null.
        replacementTokens.put(bind, typeId.isNumber() ? typeId.asLong() : null);
        return col(tableAlias, "objecttypes_id").eq(bind, replacementTokens);
    }

    // ---- SQL fragments

    @Override
    public String getReadQuery(String localId, Long objectTypeId, Map<String, Object> binds) {
        // Both binds go into the caller's map. The row is found by type and object id together,
        // matching the unique key (objecttypes_id, objectid).
        binds.put(READ_TYPE_ID_BIND, objectTypeId);
        binds.put(READ_LOCAL_ID_BIND, localId);
        return "SELECT " + selectList(QUERY_TABLE_ALIAS) + " FROM " + getSchemaMainTableSql() + " "
                + QUERY_TABLE_ALIAS + " WHERE "
                + col(QUERY_TABLE_ALIAS, "objecttypes_id").eq(READ_TYPE_ID_BIND, binds)
                        .and(col(QUERY_TABLE_ALIAS, idColumn.dbColName).eq(READ_LOCAL_ID_BIND, binds)).toSQL();
    }

    @Override
    public SQLBuilder renderObjectTypeSelect(String objectTypeIdBind, String tableAlias) {
        final SQLBuilder select = new SelectBuilder(usingOrderBy()).from(getSchemaMainTableSql(), tableAlias);
        columnMappings.values().forEach(mapping ->
                select.addColumn(Clauses.col(tableAlias, mapping.dbColName).toSQL(), mapping.dbColName));
        // No value is given for the type id here; the caller names the bind and supplies its
        // value.
        return select.where(col(tableAlias, "objecttypes_id").eq(objectTypeIdBind, null));
    }

    @Override
    public void renderJoin(SQLBuilder builder, String tableAlias, Clause joinOnClause, Long objectTypeId,
            Map<String, Object> binds) {
        // The bind is named after the alias, so two joins of this table under different aliases
        // keep separate type ids. The type test sits in the ON clause so that rows of other
        // collections sharing the table never join.
        final String bind = tableAlias + "_otypeid";
        binds.put(bind, objectTypeId);
        builder.join(getSchemaMainTableSql(), tableAlias)
                .on(joinOnClause.and(col(tableAlias, "objecttypes_id").eq(bind, binds)));
    }

    // ---- operations

    /**
     * A stored object and the database id of its row.
     */
    private static final class StoredObject {
        /**
         * The main row's key, which the property rows reference.
         */
        final long dbId;
        final ResourceResponse response;

        StoredObject(long dbId, ResourceResponse response) {
            this.dbId = dbId;
            this.response = response;
        }
    }

    @Override
    public ResourceResponse create(Context context, String fullId, String type, String localId, JsonValue obj,
            Connection connection) throws SQLException, ResourceException {
        final String id = localId != null ? localId : UUID.randomUUID().toString();
        final JsonValue content = withIdAndRevision(obj, id, FIRST_REVISION);
        // The type row is created on first write, so a new collection needs no setup. Reads never
        // create it.
        final long typeId = getOrCreateObjectTypeId(type, connection);
        final StringBuilder columns = new StringBuilder("objecttypes_id, objectid, rev, fullobject");
        final StringBuilder values = new StringBuilder("?, ?, ?, ?");
        for (ColumnMapping extra : extraColumns) {
            columns.append(", ").append(extra.dbColName);
            values.append(", ?");
        }
        final long dbId;
        // The generated id is requested because the property rows need the new row's key.
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + schemaTable(tableName)
                + " (" + columns + ") VALUES (" + values + ")", new String[] {"id"})) {
            // Placeholders 1 to 4 are the fixed columns; extras follow from 5 on, in extraColumns
            // order, matching the column list built above.
            statement.setLong(1, typeId);
            statement.setString(2, id);
            statement.setString(3, FIRST_REVISION);
            statement.setString(4, toJson(content));
            int index = 5;
            for (ColumnMapping extra : extraColumns) {
                setColumnParameter(statement, index++, extra, content);
            }
            executeUpdate(statement, "create");
            try (ResultSet keys = statement.getGeneratedKeys()) {
                if (!keys.next()) {
                    throw new InternalServerErrorException("The database gave no id for the new row of " + fullId);
                }
                dbId = keys.getLong(1);
            }
        } catch (SQLException e) {
            // A clash on (objecttypes_id, objectid) means the id is already taken in this
            // collection. It is reported as a precondition failure that must not be retried.
            if (isErrorType(e, ErrorType.DUPLICATE_ENTRY)) {
                throw new NoRetryPreconditionFailedException("Create rejected: object " + fullId + " exists already",
                        e);
            }
            throw e;
        }
        // Property rows come after the main row, since they reference its key.
        insertProperties(dbId, content, connection);
        return toResponse(content);
    }

    @Override
    public ResourceResponse read(Context context, String fullId, String type, String localId, Connection connection)
            throws SQLException, ResourceException {
        return readRow(fullId, type, localId, connection, false, "read").response;
    }

    @Override
    public ResourceResponse readForUpdate(Context context, String fullId, String type, String localId,
            Connection connection) throws SQLException, ResourceException {
        return readRow(fullId, type, localId, connection, true, "read").response;
    }

    private StoredObject readRow(String fullId, String type, String localId, Connection connection,
            boolean forUpdate, String operation) throws SQLException, ResourceException {
        // A type with no row cannot hold objects, so the object is reported as not found, without
        // creating the type.
        final Long typeId = findObjectTypeId(type, connection);
        if (typeId == null) {
            throw new NotFoundException("Object " + fullId + " not found in " + type);
        }
        try (PreparedStatement statement = connection.prepareStatement("SELECT " + selectColumns + " FROM "
                + schemaTable(tableName) + " WHERE objecttypes_id = ? AND objectid = ?"
                + (forUpdate ? " FOR UPDATE" : ""))) {
            statement.setLong(1, typeId);
            statement.setString(2, localId);
            try (ResultSet resultSet = executeQuery(statement, operation)) {
                if (!resultSet.next()) {
                    throw new NotFoundException("Object " + fullId + " not found in " + type);
                }
                final long dbId = resultSet.getLong("id");
                final JsonValue content = resultSetMapper.mapRow(resultSet, false);
                return new StoredObject(dbId, toResponse(content));
            }
        }
    }

    @Override
    public ResourceResponse update(Context context, String fullId, String type, String localId, String rev,
            JsonValue obj, Connection connection) throws SQLException, ResourceException {
        final StoredObject existing = readRow(fullId, type, localId, connection, true, "read");
        checkRevision(fullId, rev, existing.response.getRevision());
        // The revision always advances, since a generic table always has a rev column.
        final String newRevision = nextRevision(existing.response.getRevision());
        final JsonValue content = withIdAndRevision(obj, localId, newRevision);
        final StringBuilder assignments = new StringBuilder("rev = ?, fullobject = ?");
        extraColumns.forEach(extra -> assignments.append(", ").append(extra.dbColName).append(" = ?"));
        try (PreparedStatement statement = connection.prepareStatement("UPDATE " + schemaTable(tableName) + " SET "
                + assignments + " WHERE id = ?")) {
            statement.setString(1, newRevision);
            statement.setString(2, toJson(content));
            int index = 3;
            for (ColumnMapping extra : extraColumns) {
                setColumnParameter(statement, index++, extra, content);
            }
            statement.setLong(index, existing.dbId);
            executeUpdate(statement, "update");
        }
        // Property rows are replaced whole: the old ones are deleted, then the searchable leaves
        // of the new content are inserted.
        deleteProperties(existing.dbId, connection);
        insertProperties(existing.dbId, content, connection);
        return toResponse(content);
    }

    @Override
    public ResourceResponse delete(Context context, String fullId, String type, String localId, String rev,
            Connection connection) throws SQLException, ResourceException {
        final StoredObject existing = readRow(fullId, type, localId, connection, true, "read");
        checkRevision(fullId, rev, existing.response.getRevision());
        // Property rows are deleted first, since they reference the main row.
        deleteProperties(existing.dbId, connection);
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM " + schemaTable(tableName) + " WHERE id = ?")) {
            statement.setLong(1, existing.dbId);
            executeUpdate(statement, "delete");
        }
        return existing.response;
    }

    // ---- the property rows

    private void deleteProperties(long dbId, Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM " + schemaTable(propTableName) + " WHERE " + tableName + "_id = ?")) {
            statement.setLong(1, dbId);
            statement.executeUpdate();
        }
    }

    private void insertProperties(long dbId, JsonValue content, Connection connection) throws SQLException {
        final List<Object[]> rows = new ArrayList<>();
        collectProperties(new JsonPointer(), content.getObject(), rows);
        // An object with no searchable leaves gets no property rows, and no statement is prepared.
        if (rows.isEmpty()) {
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + schemaTable(propTableName)
                + " (" + tableName + "_id, propkey, proptype, propvalue) VALUES (?, ?, ?, ?)")) {
            for (Object[] row : rows) {
                statement.setLong(1, dbId);
                statement.setString(2, (String) row[0]);
                statement.setString(3, (String) row[1]);
                statement.setString(4, (String) row[2]);
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Collects the property rows (key, type, value) of the searchable leaves of a value.
     */
    private void collectProperties(JsonPointer pointer, Object value, List<Object[]> rows) {
        // Mapped fields (_id, _rev and extra columns) are kept in columns and not repeated as
        // properties. The root is mapped too, by fullobject, hence the exception for the empty
        // pointer. Null values give no row.
        if (value == null || columnMappings.containsKey(pointer) && !pointer.isEmpty()) {
            return;
        }
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Map keys become strings to build the child pointer.
                collectProperties(pointer.child(String.valueOf(entry.getKey())), entry.getValue(), rows);
            }
        } else if (value instanceof Collection) {
            // The elements are kept under the list's own pointer.
            for (Object element : (Collection<?>) value) {
                // Example: {"emails": ["a", "b"]} gives two rows under /emails. Nested lists
                // flatten the same way.
                collectProperties(pointer, element, rows);
            }
        } else if (!pointer.isEmpty() && isSearchable(pointer)) {
            // Only a searchable leaf below the root becomes a row, and its text is cut to
            // SEARCHABLE_LENGTH characters.
            final Object[] typed = typedValue(value);
            rows.add(new Object[] {pointer.toString(), typed[0],
                    StringHelper.left((String) typed[1], SEARCHABLE_LENGTH)});
        }
    }

    /**
     * Tells whether the field is searchable: the setting of the field, or of the closest field above it, or the
     * default.
     */
    private boolean isSearchable(JsonPointer pointer) {
        // Walks from the field up to the root, and the first explicit setting wins. Example: with
        // /a set to false, /a/b/c is not searchable even when searchableDefault is true. A setting
        // for the root itself is checked before the default.
        for (JsonPointer current = pointer; ; current = current.parent()) {
            final Boolean setting = searchable.get(current);
            if (setting != null) {
                return setting;
            }
            if (current.isEmpty()) {
                return searchableDefault;
            }
        }
    }

    /**
     * Returns the type and text of a leaf value, in the forms the query filter visitor compares.
     */
    private static Object[] typedValue(Object value) {
        // Short and Byte are stored as Integer, so all small integers compare alike.
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return new Object[] {Integer.class.getName(), value.toString()};
        }
        if (value instanceof Long) {
            return new Object[] {Long.class.getName(), value.toString()};
        }
        if (value instanceof BigInteger) {
            // Fits a long only below 64 bits. Example: 2^63 - 1 has bitLength 63 and stays Long;
            // 2^63 has 64 and is stored as Double.
            return new Object[] {((BigInteger) value).bitLength() < 64 ? Long.class.getName() : Double.class.getName(),
                    value.toString()};
        }
        if (value instanceof Number) {
            // Other numbers are stored as Double, written without an exponent. Example: 1.0E10
            // becomes 10000000000. NaN and the infinities cannot pass through BigDecimal, so they
            // keep their toString text.
            final double number = ((Number) value).doubleValue();
            return new Object[] {Double.class.getName(), Double.isFinite(number)
                    ? new BigDecimal(value.toString()).toPlainString() : value.toString()};
        }
        if (value instanceof Boolean) {
            return new Object[] {Boolean.class.getName(), value.toString()};
        }
        // Anything else, strings included, is stored as String with its toString text.
        return new Object[] {String.class.getName(), value.toString()};
    }
}
