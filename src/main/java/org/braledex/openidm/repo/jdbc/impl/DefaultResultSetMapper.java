package org.braledex.openidm.repo.jdbc.impl;

import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.json.JsonException;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.openidm.repo.jdbc.ColumnMapping;
import org.braledex.openidm.util.JsonUtil;

/**
 * Builds objects from rows by the column mappings of a table: each mapped column becomes its field, a
 * {@code FULLOBJECT} column gives the object's other fields, and a string column holding an encrypted value (the
 * JSON of an object with {@code $crypto}) gives that object. Column labels are matched without regard to case.
 */
class DefaultResultSetMapper implements ResultSetMapper {

    /**
     * Iterated in the map's own order, which sets the order in which fields are written into an
     * object.
     */
    private final Map<JsonPointer, ColumnMapping> columnMappings;
    /**
     * Read only when unmapped columns are included. Checked against lower-cased labels.
     */
    private final Set<String> internalColumns;

    /**
     * Creates the mapper.
     *
     * @param columnMappings the table's column mappings
     * @param internalColumns the columns, in lower case, that are never part of an object (such as a row id)
     */
    DefaultResultSetMapper(Map<JsonPointer, ColumnMapping> columnMappings, Set<String> internalColumns) {
        this.columnMappings = columnMappings;
        this.internalColumns = internalColumns;
    }

    @Override
    public JsonValue mapToJsonValue(ResultSet resultSet, Set<String> resourceFieldNames, String edgeAlias)
            throws SQLException, InternalServerErrorException {
        // The alias is put before each column name to find its label. For example, alias "e_" and
        // column "fullobject" match the label "E_FULLOBJECT".
        final String prefix = edgeAlias == null ? EMPTY_COLUMN_NAME_PREFIX : edgeAlias;
        // Requested names are compared with the prefixed, lower-cased column label, not with a
        // field pointer. Null means every mapped column that is present.
        final Set<String> wanted = resourceFieldNames == null ? null : resourceFieldNames.stream()
                .map(name -> name.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        final Map<String, String> labels = labels(resultSet);
        final List<ColumnMapping> columns = new ArrayList<>();
        for (ColumnMapping mapping : columnMappings.values()) {
            final String label = (prefix + mapping.dbColName).toLowerCase(Locale.ROOT);
            // A mapping whose column is not in the result set is skipped, not read as null.
            if ((wanted == null || wanted.contains(label)) && labels.containsKey(label)) {
                columns.add(mapping);
            }
        }
        try {
            // Bad stored JSON or a non-object full object becomes a server error. An SQLException
            // passes through unchanged.
            return toObject(resultSet, prefix, columns, null, labels, false);
        } catch (JsonException | IllegalArgumentException e) {
            throw new InternalServerErrorException("Unable to read the stored object: " + e.getMessage(), e);
        }
    }

    @Override
    public void mapToObject(ResultSet resultSet, String resourcePointer, String columnPrefix,
            Map<String, Object> parsedJson, ResultHandler<JsonValue> handler) throws SQLException, IOException {
        // When parsedJson is given, it is used instead of the FULLOBJECT column, so that column is
        // not parsed again.
        final String prefix = columnPrefix == null ? EMPTY_COLUMN_NAME_PREFIX : columnPrefix;
        final Map<String, String> labels = labels(resultSet);
        final List<ColumnMapping> columns = columnMappings.values().stream()
                .filter(mapping -> labels.containsKey((prefix + mapping.dbColName).toLowerCase(Locale.ROOT)))
                .collect(Collectors.toList());
        final JsonValue object;
        try {
            object = toObject(resultSet, prefix, columns, parsedJson, labels, false);
        } catch (JsonException | IllegalArgumentException e) {
            throw new InternalServerErrorException("Unable to read the stored object " + resourcePointer + ": "
                    + e.getMessage(), e);
        }
        // The handler's return value is ignored; only the current row is mapped.
        handler.handle(object);
    }

    @Override
    public void mapToRawObject(ResultSet resultSet, ResultHandler<Map<String, Object>> handler)
            throws SQLException, IOException {
        final ResultSetMetaData metaData = resultSet.getMetaData();
        // Stops early when the handler returns false. Labels keep the driver's case, and for a
        // repeated label the later column's value wins.
        while (resultSet.next()) {
            final Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                row.put(metaData.getColumnLabel(i), readRaw(resultSet, i));
            }
            if (!handler.handle(row)) {
                break;
            }
        }
    }

    /**
     * Builds the object of the current row from its mapped columns; with {@code includeUnmapped}, the other
     * columns (such as a count) but the internal ones are added as fields named by their labels.
     *
     * @param resultSet the result set, on a row
     * @param includeUnmapped whether to add the unmapped columns
     * @return the object
     * @throws SQLException if reading fails
     * @throws InternalServerErrorException if a stored value is not valid JSON
     */
    JsonValue mapRow(ResultSet resultSet, boolean includeUnmapped)
            throws SQLException, InternalServerErrorException {
        // No prefix is used, so only unaliased columns match.
        final Map<String, String> labels = labels(resultSet);
        final List<ColumnMapping> columns = columnMappings.values().stream()
                .filter(mapping -> labels.containsKey(mapping.dbColName.toLowerCase(Locale.ROOT)))
                .collect(Collectors.toList());
        try {
            return toObject(resultSet, EMPTY_COLUMN_NAME_PREFIX, columns, null, labels, includeUnmapped);
        } catch (JsonException | IllegalArgumentException e) {
            throw new InternalServerErrorException("Unable to read the stored object: " + e.getMessage(), e);
        }
    }

    private JsonValue toObject(ResultSet resultSet, String prefix, List<ColumnMapping> columns,
            Map<String, Object> parsedJson, Map<String, String> labels, boolean includeUnmapped)
            throws SQLException {
        final JsonValue object = json(object());
        // The full object comes first, so that the columns kept beside it (id, revision) win.
        for (ColumnMapping mapping : columns) {
            if (mapping.dbColType == ColumnMapping.Type.FULLOBJECT) {
                // A null FULLOBJECT column adds nothing. A stored value that is not an object
                // fails in parseMap.
                final Map<String, Object> full = parsedJson != null
                        ? parsedJson
                        : parseMap(resultSet.getString(labels.get((prefix + mapping.dbColName).toLowerCase(Locale.ROOT))));
                if (full != null) {
                    object.asMap().putAll(full);
                }
            }
        }
        for (ColumnMapping mapping : columns) {
            if (mapping.dbColType != ColumnMapping.Type.FULLOBJECT) {
                final String label = labels.get((prefix + mapping.dbColName).toLowerCase(Locale.ROOT));
                // A null column still sets its field, to null, and overrides any value from the
                // full object.
                putAt(object, mapping.objectColPointer, readColumn(resultSet, label, mapping.dbColType));
            }
        }
        if (includeUnmapped) {
            final Set<String> mapped = columns.stream()
                    .map(mapping -> (prefix + mapping.dbColName).toLowerCase(Locale.ROOT))
                    .collect(Collectors.toSet());
            for (Map.Entry<String, String> label : labels.entrySet()) {
                // Keys are lower case, so internalColumns must hold lower-case names to match.
                if (!mapped.contains(label.getKey()) && !internalColumns.contains(label.getKey())) {
                    // The field is named by the label in its original case.
                    object.put(label.getValue(), readRaw(resultSet, resultSet.findColumn(label.getValue())));
                }
            }
        }
        return object;
    }

    /**
     * Reads a column as the field value of its type.
     */
    static Object readColumn(ResultSet resultSet, String label, ColumnMapping.Type type) throws SQLException {
        switch (type) {
        case NUMBER:
            return normalizeNumber(resultSet.getObject(label));
        case BOOLEAN:
            // getBoolean gives false for SQL NULL, so wasNull is what tells NULL apart from false.
            final boolean value = resultSet.getBoolean(label);
            return resultSet.wasNull() ? null : value;
        case JSON_MAP:
        case JSON_LIST:
        case FULLOBJECT:
            final String json = resultSet.getString(label);
            return json == null ? null : JsonUtil.parseStringified(json).getObject();
        default:
            final String text = resultSet.getString(label);
            // Plain strings are returned unchanged. Only a string that holds an encrypted value is
            // parsed into its object.
            return JsonUtil.isEncrypted(text) ? JsonUtil.parseStringified(text).getObject() : text;
        }
    }

    private static Object readRaw(ResultSet resultSet, int column) throws SQLException {
        final Object value = resultSet.getObject(column);
        if (value instanceof Number) {
            return normalizeNumber(value);
        }
        // A CLOB is read in full as a string instead of being returned as a driver object.
        if (value instanceof Clob) {
            return resultSet.getString(column);
        }
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        // Any other type, such as a timestamp, becomes its toString form.
        return value.toString();
    }

    /**
     * Turns a number read from the database into an Integer, Long or Double, as JSON parsing would give.
     */
    static Object normalizeNumber(Object value) {
        if (!(value instanceof Number) || value instanceof Integer || value instanceof Long
                || value instanceof Double) {
            return value;
        }
        if (value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        if (value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        // Any other Number, such as BigInteger, goes through BigDecimal by way of its string form.
        final BigDecimal decimal = value instanceof BigDecimal
                ? (BigDecimal) value : new BigDecimal(value.toString());
        try {
            // An integral value takes the smallest type that fits. For example, 7.00 gives Integer
            // 7, and 3000000000 (bit length 32) gives Long. 2^64 gives Double, and 1.5 throws here
            // and becomes Double 1.5.
            final BigInteger integer = decimal.toBigIntegerExact();
            return integer.bitLength() < 32 ? (Object) integer.intValue()
                    : integer.bitLength() < 64 ? (Object) integer.longValue() : (Object) decimal.doubleValue();
        } catch (ArithmeticException notIntegral) {
            return decimal.doubleValue();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseMap(String json) {
        if (json == null) {
            return null;
        }
        final JsonValue parsed = JsonUtil.parseStringified(json);
        if (!parsed.isMap()) {
            throw new IllegalArgumentException("The stored object is not a JSON object");
        }
        return (Map<String, Object>) parsed.getObject();
    }

    /**
     * Sets the field, creating the objects on its path.
     */
    static void putAt(JsonValue object, JsonPointer pointer, Object value) {
        // An empty pointer names the whole object, so the value is dropped.
        if (pointer.isEmpty()) {
            return;
        }
        JsonValue parent = object;
        for (int i = 0; i < pointer.size() - 1; i++) {
            final String token = pointer.get(i);
            // A non-object value on the path is overwritten with an empty object.
            if (!parent.get(token).isMap()) {
                parent.put(token, new LinkedHashMap<String, Object>());
            }
            parent = parent.get(token);
        }
        parent.put(pointer.leaf(), value);
    }

    /**
     * Returns the column labels of the result set, keyed by their lower-case form.
     */
    private static Map<String, String> labels(ResultSet resultSet) throws SQLException {
        final ResultSetMetaData metaData = resultSet.getMetaData();
        final Map<String, String> labels = new LinkedHashMap<>();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            final String label = metaData.getColumnLabel(i);
            // When two labels differ only in case, the first one keeps the key and the later
            // column cannot be reached by label.
            labels.putIfAbsent(label.toLowerCase(Locale.ROOT), label);
        }
        return labels;
    }
}
