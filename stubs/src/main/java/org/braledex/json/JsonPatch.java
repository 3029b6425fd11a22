// Stand-in for the maker's library org.braledex.json: only the members this program calls.
package org.braledex.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON Patch (RFC 6902): a list of operations {@code {"op": ..., "path": ..., "value": ..., "from": ...}}.
 * Paths are written with a leading "/"; the whole value is "/".
 */
public final class JsonPatch {

    public static final JsonPointer OP_PTR = new JsonPointer("/op");
    public static final JsonPointer PATH_PTR = new JsonPointer("/path");
    public static final JsonPointer FROM_PTR = new JsonPointer("/from");
    public static final JsonPointer VALUE_PTR = new JsonPointer("/value");

    private JsonPatch() {
    }

    /** True when both values are the same JSON (numbers compare by value); two nulls are equal. */
    public static boolean isEqual(JsonValue value1, JsonValue value2) {
        Object o1 = value1 != null ? value1.getObject() : null;
        Object o2 = value2 != null ? value2.getObject() : null;
        return JsonValue.jsonEquals(o1, o2);
    }

    /**
     * Returns the operations turning the original into the target: members are compared recursively in maps;
     * other values (lists included) which differ are replaced whole.
     */
    public static JsonValue diff(JsonValue original, JsonValue target) {
        List<Object> operations = new ArrayList<>();
        diff(new JsonPointer(), original != null ? original.getObject() : null,
                target != null ? target.getObject() : null, operations);
        return new JsonValue(operations);
    }

    private static void diff(JsonPointer path, Object original, Object target, List<Object> operations) {
        if (original instanceof JsonValue) {
            original = ((JsonValue) original).getObject();
        }
        if (target instanceof JsonValue) {
            target = ((JsonValue) target).getObject();
        }
        if (original instanceof Map && target instanceof Map) {
            Map<?, ?> from = (Map<?, ?>) original;
            Map<?, ?> to = (Map<?, ?>) target;
            for (Map.Entry<?, ?> e : from.entrySet()) {
                JsonPointer child = path.child(String.valueOf(e.getKey()));
                if (!to.containsKey(e.getKey())) {
                    operations.add(operation("remove", child, null, false));
                } else {
                    diff(child, e.getValue(), to.get(e.getKey()), operations);
                }
            }
            for (Map.Entry<?, ?> e : to.entrySet()) {
                if (!from.containsKey(e.getKey())) {
                    operations.add(operation("add", path.child(String.valueOf(e.getKey())),
                            new JsonValue(e.getValue()).copy().getObject(), true));
                }
            }
        } else if (!JsonValue.jsonEquals(original, target)) {
            operations.add(operation("replace", path, new JsonValue(target).copy().getObject(), true));
        }
    }

    private static Map<String, Object> operation(String op, JsonPointer path, Object value, boolean withValue) {
        Map<String, Object> operation = new LinkedHashMap<>();
        operation.put("op", op);
        operation.put("path", path.toString());
        if (withValue) {
            operation.put("value", value);
        }
        return operation;
    }

    /**
     * Applies the operations (add, remove, replace, move, copy, test) to the original, which is changed in place,
     * and returns it.
     *
     * @throws JsonValueException when an operation is malformed, its path is absent or a test fails
     */
    public static JsonValue patch(JsonValue original, JsonValue patch) {
        for (JsonValue operation : patch.required().expect(List.class)) {
            String op = operation.get("op").required().asString();
            JsonPointer path = new JsonPointer(operation.get("path").required().asString());
            switch (op) {
            case "add":
                add(original, path, operation.get("value").getObject());
                break;
            case "remove":
                remove(original, path, operation);
                break;
            case "replace":
                remove(original, path, operation);
                add(original, path, operation.get("value").getObject());
                break;
            case "move": {
                JsonPointer from = new JsonPointer(operation.get("from").required().asString());
                Object value = existing(original, from, operation).getObject();
                remove(original, from, operation);
                add(original, path, value);
                break;
            }
            case "copy": {
                JsonPointer from = new JsonPointer(operation.get("from").required().asString());
                add(original, path, existing(original, from, operation).copy().getObject());
                break;
            }
            case "test":
                if (!JsonValue.jsonEquals(existing(original, path, operation).getObject(),
                        operation.get("value").getObject())) {
                    throw new JsonValueException(operation, "Test failed for " + path);
                }
                break;
            default:
                throw new JsonValueException(operation, "Unknown patch operation " + op);
            }
        }
        return original;
    }

    private static JsonValue existing(JsonValue target, JsonPointer path, JsonValue operation) {
        JsonValue value = target.get(path);
        if (value == null) {
            throw new JsonValueException(operation, "Path " + path + " does not exist");
        }
        return value;
    }

    private static void add(JsonValue target, JsonPointer path, Object value) {
        if (path.isEmpty()) {
            target.setObject(value);
            return;
        }
        JsonValue parent = target.get(path.parent());
        if (parent == null || !(parent.isMap() || parent.isList())) {
            throw new JsonValueException(target, "Parent of " + path + " does not exist");
        }
        if (parent.isList()) {
            parent.add(path.leaf(), value);
        } else {
            parent.put(path.leaf(), value);
        }
    }

    private static void remove(JsonValue target, JsonPointer path, JsonValue operation) {
        existing(target, path, operation);
        target.remove(path);
    }
}
