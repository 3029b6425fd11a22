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
}
