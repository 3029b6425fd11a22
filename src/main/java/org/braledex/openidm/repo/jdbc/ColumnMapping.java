package org.braledex.openidm.repo.jdbc;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.openidm.repo.util.BindType;

/**
 * Maps one field of an object (a JSON pointer) to one column of a table.
 * <p>
 * In configuration a mapping is written either as the column name alone (a string column), or as an object
 * {@code {"column": "<name>", "type": "<Type>", "isNotNull": <boolean>}}; {@code type} defaults to
 * {@code STRING} and {@code isNotNull} to false.
 */
public class ColumnMapping {

    /** How a column holds its field. */
    public enum Type {
        /** Text; a map or list value (an encrypted value, say) is stored as its JSON text. */
        STRING(BindType.STRING),
        /** A number. */
        NUMBER(BindType.NUMBER),
        /** A boolean. */
        BOOLEAN(BindType.BOOL),
        /** A JSON object, stored as its text. */
        JSON_MAP(BindType.STRING),
        /** A JSON array, stored as its text. */
        JSON_LIST(BindType.STRING),
        /** The whole object, stored as its JSON text; its fields are merged into the object's top level on read. */
        FULLOBJECT(BindType.STRING);

        private final BindType bindType;

        Type(BindType bindType) {
            this.bindType = bindType;
        }

        /**
         * Returns how a value compared with this column is bound to a statement.
         *
         * @return the bind type
         */
        public BindType getBindType() {
            return bindType;
        }
    }

    /** The field, relative to the object's root; the empty pointer stands for the whole object. */
    public final JsonPointer objectColPointer;
    /** The column name. */
    public final String dbColName;
    /** The column type. */
    public final Type dbColType;
    /** Whether the column never holds NULL. */
    public final boolean dbColIsNotNull;

    /**
     * Creates a mapping.
     *
     * @param objectColPointer the field
     * @param dbColName the column name
     * @param dbColType the column type
     * @param dbColIsNotNull whether the column never holds NULL
     */
    public ColumnMapping(JsonPointer objectColPointer, String dbColName, Type dbColType, boolean dbColIsNotNull) {
        // Every part but the not-null flag is required, and a null one throws NullPointerException
        // here.
        this.objectColPointer = Objects.requireNonNull(objectColPointer);
        this.dbColName = Objects.requireNonNull(dbColName);
        this.dbColType = Objects.requireNonNull(dbColType);
        this.dbColIsNotNull = dbColIsNotNull;
    }

    /**
     * Reads a mapping from configuration: the field name (a JSON pointer, with or without its leading slash) and
     * the column, as a name or as an object (see the class description).
     *
     * @param field the field
     * @param column the column configuration
     * @return the mapping
     * @throws IllegalArgumentException if the configuration names no column or an unknown type
     */
    public static ColumnMapping fromConfig(String field, Object column) {
        // A raw configuration value is wrapped so the string and object forms are checked the same
        // way.
        final JsonValue config = column instanceof JsonValue ? (JsonValue) column : new JsonValue(column);
        if (config.isString()) {
            return new ColumnMapping(new JsonPointer(field), config.asString(), Type.STRING, false);
        }
        // An object without a string column is rejected, and so is a column given as a number,
        // list or null.
        if (!config.isMap() || !config.get("column").isString()) {
            throw new IllegalArgumentException("The mapping of field " + field + " names no column: " + config);
        }
        // Upper-casing with Locale.ROOT makes "string" and "String" both give STRING regardless of
        // the default locale.
        final String type = config.get("type").defaultTo(Type.STRING.name()).asString();
        // Type.valueOf rejects an unknown name with IllegalArgumentException, which is rethrown
        // naming the field and type.
        try {
            return new ColumnMapping(new JsonPointer(field), config.get("column").asString(),
                    Type.valueOf(type.toUpperCase(Locale.ROOT)),
                    config.get("isNotNull").defaultTo(false).asBoolean());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown column type " + type + " for field " + field, e);
        }
    }

    /**
     * Returns the field as its reference tokens joined by slashes, without a leading slash: {@code name} for
     * {@code /name}, {@code a/b} for {@code /a/b} and the empty string for the whole object.
     *
     * @return the joined field
     */
    public String objectColAsJoinedString() {
        return StreamSupport.stream(objectColPointer.spliterator(), false).collect(Collectors.joining("/"));
    }

    /**
     * Reads the mappings of a configuration object of field to column, keeping its order.
     *
     * @param mapping the configuration
     * @return the mappings, by field
     */
    public static Map<JsonPointer, ColumnMapping> fromConfig(Map<String, Object> mapping) {
        // LinkedHashMap keeps configuration order. Two fields that parse to the same pointer, such
        // as "name" and "/name", leave one mapping: the later one, at the earlier one's position.
        final Map<JsonPointer, ColumnMapping> mappings = new java.util.LinkedHashMap<>();
        mapping.forEach((field, column) -> {
            final ColumnMapping columnMapping = fromConfig(field, column);
            mappings.put(columnMapping.objectColPointer, columnMapping);
        });
        return mappings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ColumnMapping)) {
            return false;
        }
        final ColumnMapping that = (ColumnMapping) o;
        // All four parts must match, so the same field mapped to another column or type is a
        // different mapping.
        return dbColIsNotNull == that.dbColIsNotNull
                && objectColPointer.equals(that.objectColPointer)
                && dbColName.equals(that.dbColName)
                && dbColType == that.dbColType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(objectColPointer, dbColName, dbColType, dbColIsNotNull);
    }
}
