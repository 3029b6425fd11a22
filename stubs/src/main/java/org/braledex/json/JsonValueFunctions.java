// Stand-in for the maker's library org.braledex.json: only the members this program calls.
package org.braledex.json;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.util.Function;

/**
 * Functions converting a {@link JsonValue}, for use with {@link JsonValue#as(Function)}. Each gives null for a null
 * value, and throws {@link JsonValueException} for a value it cannot convert.
 */
public final class JsonValueFunctions {

    private static final Function<JsonValue, JsonPointer, JsonValueException> POINTER = value -> {
        if (value.isNull()) {
            return null;
        }
        if (value.getObject() instanceof JsonPointer) {
            return (JsonPointer) value.getObject();
        }
        return new JsonPointer(value.asString());
    };

    private static final Function<JsonValue, Boolean, JsonValueException> PARSE_BOOLEAN = value -> {
        if (value.isNull() || value.isBoolean()) {
            return value.asBoolean();
        }
        String s = value.asString().trim();
        if ("true".equalsIgnoreCase(s)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(s)) {
            return Boolean.FALSE;
        }
        throw new JsonValueException(value, "Expecting a boolean, found \"" + s + "\"");
    };

    private static final Function<JsonValue, URI, JsonValueException> URI_FUNCTION = value -> {
        if (value.isNull()) {
            return null;
        }
        try {
            return new URI(value.asString());
        } catch (URISyntaxException e) {
            throw new JsonValueException(value, "Expecting a URI", e);
        }
    };

    private JsonValueFunctions() {
    }

    /** Parses a string (or takes a pointer) into a {@link JsonPointer}. */
    public static Function<JsonValue, JsonPointer, JsonValueException> pointer() {
        return POINTER;
    }

    /** Takes a boolean, or parses the string "true" or "false" (any case). */
    public static Function<JsonValue, Boolean, JsonValueException> parseBoolean() {
        return PARSE_BOOLEAN;
    }

    /** Parses a string into a {@link URI}. */
    public static Function<JsonValue, URI, JsonValueException> uri() {
        return URI_FUNCTION;
    }

    /** Converts a string naming a constant of the enum exactly. */
    public static <T extends Enum<T>> Function<JsonValue, T, JsonValueException> enumConstant(final Class<T> type) {
        return value -> {
            if (value.isNull()) {
                return null;
            }
            String name = value.asString();
            try {
                return Enum.valueOf(type, name);
            } catch (IllegalArgumentException e) {
                throw new JsonValueException(value, "Expecting one of " + Arrays.toString(type.getEnumConstants())
                        + ", found \"" + name + "\"", e);
            }
        };
    }

    /** Converts each element of a list with the function, into a new list. */
    public static <V, E extends Exception> Function<JsonValue, List<V>, E> listOf(
            final Function<JsonValue, V, E> transform) {
        return value -> {
            if (value.isNull()) {
                return null;
            }
            if (!value.isCollection()) {
                throw new JsonValueException(value, "Expecting a List");
            }
            List<V> result = new ArrayList<>(value.size());
            for (JsonValue element : value) {
                result.add(transform.apply(element));
            }
            return result;
        };
    }

    /** Converts each element of a list with the function, into a new set. */
    public static <V, E extends Exception> Function<JsonValue, Set<V>, E> setOf(
            final Function<JsonValue, V, E> transform) {
        return value -> {
            if (value.isNull()) {
                return null;
            }
            if (!value.isCollection()) {
                throw new JsonValueException(value, "Expecting a List");
            }
            Set<V> result = new LinkedHashSet<>();
            for (JsonValue element : value) {
                result.add(transform.apply(element));
            }
            return result;
        };
    }

    /**
     * Transforms every node of a value, from the top down: the function is applied to a node, and when it returns a
     * map or a list, its members are transformed in turn. The result is a new value; the source is not changed.
     */
    public static <E extends Exception> Function<JsonValue, JsonValue, E> deepTransformBy(
            final Function<JsonValue, ?, E> transform) {
        return new Function<JsonValue, JsonValue, E>() {
            @Override
            public JsonValue apply(JsonValue value) throws E {
                JsonValue transformed = new JsonValue(transform.apply(value), value.getPointer());
                if (transformed.isMap()) {
                    Map<String, Object> result = new LinkedHashMap<>();
                    for (String key : transformed.keys()) {
                        result.put(key, apply(transformed.get(key)).getObject());
                    }
                    return new JsonValue(result, value.getPointer());
                }
                if (transformed.isCollection()) {
                    List<Object> result = new ArrayList<>();
                    for (JsonValue element : transformed) {
                        result.add(apply(element).getObject());
                    }
                    return new JsonValue(result, value.getPointer());
                }
                return transformed;
            }
        };
    }
}
