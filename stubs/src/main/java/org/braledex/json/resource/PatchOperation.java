// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;

/**
 * One operation of a patch: {@code add}, {@code remove}, {@code replace}, {@code increment}, {@code transform}
 * (with a value), or {@code copy} and {@code move} (from another field). Its JSON form is
 * {@code {"operation": ..., "field": ..., "from": ..., "value": ...}}.
 */
public final class PatchOperation {

    /** Adds the value at the field (appends to a list when the field ends in {@code -}). */
    public static final String OPERATION_ADD = "add";
    /** Removes the field, or only the given value from a list. */
    public static final String OPERATION_REMOVE = "remove";
    /** Replaces the value of the field. */
    public static final String OPERATION_REPLACE = "replace";
    /** Adds a number to the value of the field. */
    public static final String OPERATION_INCREMENT = "increment";
    /** Copies the value of another field to the field. */
    public static final String OPERATION_COPY = "copy";
    /** Moves the value of another field to the field. */
    public static final String OPERATION_MOVE = "move";
    /** Sets the field to the result of a transformation (a script) given as value. */
    public static final String OPERATION_TRANSFORM = "transform";

    private static final String FIELD_OPERATION = "operation";
    private static final String FIELD_FIELD = "field";
    private static final String FIELD_FROM = "from";
    private static final String FIELD_VALUE = "value";

    private static final Set<String> OPERATIONS = new HashSet<>(Arrays.asList(OPERATION_ADD, OPERATION_REMOVE,
            OPERATION_REPLACE, OPERATION_INCREMENT, OPERATION_COPY, OPERATION_MOVE, OPERATION_TRANSFORM));

    private final String operation;
    private final JsonPointer field;
    private final JsonPointer from;
    private final JsonValue value;

    private PatchOperation(String operation, JsonPointer field, JsonPointer from, JsonValue value) {
        this.operation = operation;
        this.field = field;
        this.from = from;
        this.value = value != null ? value : new JsonValue(null);
    }

    private static JsonValue toJson(Object value) {
        return value instanceof JsonValue ? (JsonValue) value : new JsonValue(value);
    }

    /**
     * Returns an {@code add} operation.
     *
     * @param field the field
     * @param value the value to add
     * @return the operation
     */
    public static PatchOperation add(JsonPointer field, Object value) {
        return new PatchOperation(OPERATION_ADD, field, null, toJson(value));
    }

    /**
     * Returns an {@code add} operation.
     *
     * @param field the field, as a JSON pointer
     * @param value the value to add
     * @return the operation
     */
    public static PatchOperation add(String field, Object value) {
        return add(new JsonPointer(field), value);
    }

    /**
     * Returns a {@code remove} operation that removes the field.
     *
     * @param field the field
     * @return the operation
     */
    public static PatchOperation remove(JsonPointer field) {
        return new PatchOperation(OPERATION_REMOVE, field, null, null);
    }

    /**
     * Returns a {@code remove} operation that removes the field.
     *
     * @param field the field, as a JSON pointer
     * @return the operation
     */
    public static PatchOperation remove(String field) {
        return remove(new JsonPointer(field));
    }

    /**
     * Returns a {@code remove} operation that removes the value (or values) from the field.
     *
     * @param field the field
     * @param value the value to remove; {@code null} removes the whole field
     * @return the operation
     */
    public static PatchOperation remove(JsonPointer field, Object value) {
        return new PatchOperation(OPERATION_REMOVE, field, null, toJson(value));
    }

    /**
     * Returns a {@code remove} operation that removes the value (or values) from the field.
     *
     * @param field the field, as a JSON pointer
     * @param value the value to remove; {@code null} removes the whole field
     * @return the operation
     */
    public static PatchOperation remove(String field, Object value) {
        return remove(new JsonPointer(field), value);
    }

    /**
     * Returns a {@code replace} operation.
     *
     * @param field the field
     * @param value the new value
     * @return the operation
     */
    public static PatchOperation replace(JsonPointer field, Object value) {
        return new PatchOperation(OPERATION_REPLACE, field, null, toJson(value));
    }

    /**
     * Returns a {@code replace} operation.
     *
     * @param field the field, as a JSON pointer
     * @param value the new value
     * @return the operation
     */
    public static PatchOperation replace(String field, Object value) {
        return replace(new JsonPointer(field), value);
    }

    /**
     * Parses one operation from its JSON form.
     *
     * @param json the operation
     * @return the operation
     * @throws BadRequestException if the JSON is not a well formed operation
     */
    public static PatchOperation valueOf(JsonValue json) throws BadRequestException {
        if (json == null || !json.isMap()) {
            throw new BadRequestException("A patch operation must be a JSON object: " + json);
        }
        Object operation = json.get(FIELD_OPERATION).getObject();
        if (!(operation instanceof String) || !OPERATIONS.contains(operation)) {
            throw new BadRequestException("Unknown or missing patch operation: " + json);
        }
        Object field = json.get(FIELD_FIELD).getObject();
        if (!(field instanceof String)) {
            throw new BadRequestException("A patch operation must name a field: " + json);
        }
        JsonPointer from = null;
        if (OPERATION_COPY.equals(operation) || OPERATION_MOVE.equals(operation)) {
            Object fromField = json.get(FIELD_FROM).getObject();
            if (!(fromField instanceof String)) {
                throw new BadRequestException("A " + operation + " patch operation must name a 'from' field: " + json);
            }
            from = new JsonPointer((String) fromField);
        } else if (!OPERATION_REMOVE.equals(operation) && !json.isDefined(FIELD_VALUE)) {
            throw new BadRequestException("A " + operation + " patch operation must have a value: " + json);
        }
        if (OPERATION_INCREMENT.equals(operation) && !(json.get(FIELD_VALUE).getObject() instanceof Number)) {
            throw new BadRequestException("An increment patch operation must have a number value: " + json);
        }
        return new PatchOperation((String) operation, new JsonPointer((String) field), from,
                json.get(FIELD_VALUE).copy());
    }

    /**
     * Parses a list of operations from its JSON form.
     *
     * @param json the JSON array of operations
     * @return the operations
     * @throws BadRequestException if the JSON is not an array of well formed operations
     */
    public static List<PatchOperation> valueOfList(JsonValue json) throws BadRequestException {
        if (json == null || !json.isList()) {
            throw new BadRequestException("A patch must be a JSON array of operations: " + json);
        }
        List<PatchOperation> operations = new ArrayList<>();
        for (JsonValue operation : json) {
            operations.add(valueOf(operation));
        }
        return operations;
    }

    /** Returns the name of the operation, such as {@code "replace"}. */
    public String getOperation() {
        return operation;
    }

    /** Returns the field the operation changes. */
    public JsonPointer getField() {
        return field;
    }

    /** Returns the field a {@code copy} or {@code move} takes its value from, else {@code null}. */
    public JsonPointer getFrom() {
        return from;
    }

    /** Returns the value of the operation; a JSON null when it has none. */
    public JsonValue getValue() {
        return value;
    }

    public boolean isAdd() {
        return OPERATION_ADD.equals(operation);
    }

    public boolean isRemove() {
        return OPERATION_REMOVE.equals(operation);
    }

    public boolean isReplace() {
        return OPERATION_REPLACE.equals(operation);
    }

    public boolean isIncrement() {
        return OPERATION_INCREMENT.equals(operation);
    }

    public boolean isCopy() {
        return OPERATION_COPY.equals(operation);
    }

    public boolean isMove() {
        return OPERATION_MOVE.equals(operation);
    }

    /** Returns a deep copy of this operation. */
    PatchOperation copy() {
        return new PatchOperation(operation, field, from, value.copy());
    }

    /** Returns the JSON form of this operation. */
    public JsonValue toJsonValue() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put(FIELD_OPERATION, operation);
        json.put(FIELD_FIELD, field.toString());
        if (from != null) {
            json.put(FIELD_FROM, from.toString());
        }
        if (!value.isNull() || !OPERATION_REMOVE.equals(operation) && from == null) {
            json.put(FIELD_VALUE, value.getObject());
        }
        return new JsonValue(json);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PatchOperation)) {
            return false;
        }
        PatchOperation other = (PatchOperation) o;
        return operation.equals(other.operation) && field.equals(other.field) && Objects.equals(from, other.from)
                && Objects.equals(value.getObject(), other.value.getObject());
    }

    @Override
    public int hashCode() {
        return Objects.hash(operation, field, from);
    }

    @Override
    public String toString() {
        return toJsonValue().toString();
    }
}
