package org.braledex.openidm.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonException;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.SortKey;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

/**
 * JSON helpers: parsing and writing JSON text, and comparing JSON values.
 */
public final class JsonUtil {

    /** The key of an encrypted value: {@code {"$crypto": {"type": ..., "value": {...}}}}. */
    private static final String CRYPTO = "$crypto";

    /**
     * The mapper is shared and never reconfigured after build, which lets concurrent callers use
     * it.
     */
    private static final ObjectMapper MAPPER = build();

    private JsonUtil() {
    }

    /**
     * Returns a new ObjectMapper that writes {@link JsonValue}s as the JSON they wrap and ignores unknown properties
     * when reading beans. Each call gives a new mapper, which the caller may configure further.
     *
     * @return the mapper
     */
    public static ObjectMapper build() {
        final SimpleModule module = new SimpleModule("JsonValueModule");
        // Without this, a JsonValue nested inside a map or list would be written through its bean
        // getters rather than as the JSON it wraps.
        module.addSerializer(JsonValue.class, new JsonValueSerializer());
        return new ObjectMapper()
                .registerModule(module)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Parses JSON text.
     *
     * @param json the text
     * @return the parsed value; JSON {@code null} gives a value wrapping null
     * @throws JsonException if the text is not JSON
     */
    public static JsonValue parseStringified(String json) {
        if (json == null) {
            // Java null gives the same result as the text null.
            return new JsonValue(null);
        }
        try {
            // Reading into Object yields maps, lists, strings, numbers, booleans or null. Empty
            // text has no content and is refused as invalid JSON.
            return new JsonValue(MAPPER.readValue(json, Object.class));
        } catch (IOException e) {
            throw new JsonException("Invalid JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the value as compact JSON text.
     *
     * @param value the value
     * @return the JSON text
     * @throws JsonProcessingException if the value holds something that is not JSON
     */
    public static String writeValueAsString(JsonValue value) throws JsonProcessingException {
        // A Java null value is written as the text null.
        return MAPPER.writeValueAsString(value == null ? null : value.getObject());
    }

    /**
     * Writes the value as indented JSON text.
     *
     * @param value the value
     * @return the JSON text
     * @throws JsonProcessingException if the value holds something that is not JSON
     */
    public static String writePrettyValueAsString(JsonValue value) throws JsonProcessingException {
        return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value == null ? null : value.getObject());
    }

    /**
     * Tells whether the value is Java null or wraps JSON null.
     *
     * @param value the value
     * @return whether it is null
     */
    public static boolean jsonIsNull(JsonValue value) {
        return value == null || value.isNull();
    }

    /**
     * Tells whether the text is the JSON form of an encrypted value, an object holding {@code $crypto}.
     *
     * @param value the text, for example a stored column
     * @return whether it is an encrypted value
     */
    public static boolean isEncrypted(String value) {
        if (value == null) {
            return false;
        }
        final String trimmed = value.trim();
        // Parsing only text that looks like an object naming the key keeps the check cheap for
        // ordinary stored strings.
        if (!trimmed.startsWith("{") || !trimmed.contains("\"" + CRYPTO + "\"")) {
            return false;
        }
        try {
            final JsonValue parsed = parseStringified(trimmed);
            // The key must hold an object: {"$crypto": "x"} is not an encrypted value.
            return parsed.isMap() && parsed.get(CRYPTO).isMap();
        } catch (JsonException e) {
            // Text that is not JSON is simply not encrypted; no error reaches the caller.
            return false;
        }
    }

    /**
     * Compares two values as JSON, where arrays are compared as bags: the same elements, as often, in any order.
     * Numbers compare by value. Java null, a missing value and JSON null are all equal.
     *
     * @param a a value, may be null
     * @param b a value, may be null
     * @return whether they are equal
     */
    public static boolean jsonValueIsEqualWithoutRespectingOrder(JsonValue a, JsonValue b) {
        return unorderedEquals(a == null ? null : a.getObject(), b == null ? null : b.getObject());
    }

    /**
     * Returns the top-level fields whose values differ between two objects, including fields present in only one
     * of them. A null or non-object value counts as an empty object.
     *
     * @param oldValue the earlier object
     * @param newValue the later object
     * @return the pointers of the changed fields, in a set the caller may change
     */
    public static Set<JsonPointer> getChangedFields(JsonValue oldValue, JsonValue newValue) {
        // Old keys come first and new-only keys after, which sets the order of the result.
        final Set<String> keys = new LinkedHashSet<>();
        if (oldValue != null && oldValue.isMap()) {
            keys.addAll(oldValue.keys());
        }
        if (newValue != null && newValue.isMap()) {
            keys.addAll(newValue.keys());
        }
        final Set<JsonPointer> changed = new LinkedHashSet<>();
        for (String key : keys) {
            final boolean inOld = oldValue != null && oldValue.isMap() && oldValue.isDefined(key);
            final boolean inNew = newValue != null && newValue.isMap() && newValue.isDefined(key);
            // A key present on one side only is a change whatever its value.
            if (inOld != inNew || !oldValue.get(key).isEqualTo(newValue.get(key))) {
                changed.add(new JsonPointer(new String[] { key }));
            }
        }
        return changed;
    }

    /**
     * Returns a comparator that orders JSON values by the sort keys, the first key first. Values are compared by
     * the field each key points at: missing or null fields come first, then booleans (false before true), numbers
     * by value, and strings; values of different kinds are ordered by kind.
     *
     * @param sortKeys the sort keys
     * @return the comparator
     */
    public static Comparator<JsonValue> getComparator(List<SortKey> sortKeys) {
        // The copy keeps later changes to the caller's list out of the comparator.
        final List<SortKey> keys = new ArrayList<>(sortKeys);
        return (a, b) -> {
            for (SortKey key : keys) {
                int compared = compareFields(field(a, key.getField()), field(b, key.getField()));
                if (!key.isAscendingOrder()) {
                    // Descending order also flips the rank order, putting missing and null fields
                    // last.
                    compared = -compared;
                }
                if (compared != 0) {
                    return compared;
                }
            }
            return 0;
        };
    }

    private static Object field(JsonValue value, JsonPointer pointer) {
        if (value == null) {
            return null;
        }
        final JsonValue field = value.get(pointer);
        return field == null ? null : field.getObject();
    }

    private static int compareFields(Object a, Object b) {
        final int rankA = rank(a);
        final int rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        } else if (a instanceof Number) {
            // Numbers compare through their decimal text, so Integer 2 equals Double 2.0, and
            // large longs keep an order a double would lose.
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } else if (a instanceof String) {
            // Strings compare by UTF-16 code unit, case included: "B" sorts before "a".
            return ((String) a).compareTo((String) b);
        } else if (a != null) {
            // Maps and lists only get some fixed order, from their string form.
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
        // Both are null here, as equal ranks mean equal kinds.
        return 0;
    }

    /**
     * These numbers set the order across kinds: null, boolean, number, string, anything else.
     */
    private static int rank(Object o) {
        if (o == null) {
            return 0;
        } else if (o instanceof Boolean) {
            return 1;
        } else if (o instanceof Number) {
            return 2;
        } else if (o instanceof String) {
            return 3;
        }
        return 4;
    }

    private static boolean unorderedEquals(Object a, Object b) {
        if (a instanceof JsonValue) {
            a = ((JsonValue) a).getObject();
        }
        if (b instanceof JsonValue) {
            b = ((JsonValue) b).getObject();
        }
        if (a == null || b == null) {
            // Java null, a missing field and JSON null all arrive here as null and equal one
            // another.
            return a == b;
        }
        if (a instanceof Map && b instanceof Map) {
            final Map<?, ?> ma = (Map<?, ?>) a;
            final Map<?, ?> mb = (Map<?, ?>) b;
            // Equal sizes plus every key of one found in the other mean the key sets are the same.
            if (ma.size() != mb.size()) {
                return false;
            }
            for (Map.Entry<?, ?> entry : ma.entrySet()) {
                // containsKey is needed because a missing key and a key holding null both give
                // null from get.
                if (!mb.containsKey(entry.getKey()) || !unorderedEquals(entry.getValue(), mb.get(entry.getKey()))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof Collection && b instanceof Collection) {
            // Each matched element is removed from the copy so it counts once: [1,1,2] against
            // [1,2,2] fails when the second 1 finds only [2,2] left. The cost grows with the
            // square of the length.
            final List<Object> rest = new ArrayList<>((Collection<?>) b);
            if (rest.size() != ((Collection<?>) a).size()) {
                return false;
            }
            outer:
            for (Object x : (Collection<?>) a) {
                for (int i = 0; i < rest.size(); i++) {
                    if (unorderedEquals(x, rest.get(i))) {
                        rest.remove(i);
                        continue outer;
                    }
                }
                return false;
            }
            return true;
        }
        // Scalars, and a map against a list, are left to JsonValue's own equality.
        return new JsonValue(a).isEqualTo(new JsonValue(b));
    }

    /** Writes a JsonValue as the JSON it wraps. */
    private static final class JsonValueSerializer extends StdSerializer<JsonValue> {
        private static final long serialVersionUID = 1L;

        JsonValueSerializer() {
            super(JsonValue.class);
        }

        @Override
        public void serialize(JsonValue value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // Nested JsonValues inside the wrapped object come back through this serializer.
            provider.defaultSerializeValue(value.getObject(), gen);
        }
    }
}
