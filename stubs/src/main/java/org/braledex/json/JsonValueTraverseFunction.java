// Stand-in for the maker's library org.braledex.json: only the members this program calls.
package org.braledex.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.util.Function;

/**
 * Copies a value recursively: maps and lists are rebuilt through {@link #traverseMap} and {@link #traverseList}
 * (which subclasses may override), and every other value is given to the transform function.
 */
public class JsonValueTraverseFunction implements Function<JsonValue, JsonValue, JsonValueException> {

    private final Function<JsonValue, ?, JsonValueException> transform;

    public JsonValueTraverseFunction(Function<JsonValue, ?, JsonValueException> transform) {
        this.transform = transform;
    }

    @Override
    public final JsonValue apply(JsonValue value) {
        Object result;
        if (value.isMap()) {
            result = traverseMap(value);
        } else if (value.isCollection()) {
            result = traverseList(value);
        } else {
            result = transform.apply(value);
        }
        return new JsonValue(result, value.getPointer());
    }

    /** Returns a new map of the members, each traversed. */
    protected Object traverseMap(JsonValue value) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : value.keys()) {
            result.put(key, apply(value.get(key)).getObject());
        }
        return result;
    }

    /** Returns a new list of the elements, each traversed. */
    protected Object traverseList(JsonValue value) {
        List<Object> result = new ArrayList<>();
        for (JsonValue element : value) {
            result.add(apply(element).getObject());
        }
        return result;
    }
}
