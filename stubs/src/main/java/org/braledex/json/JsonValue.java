// Stand-in for the maker's library org.braledex.json: only the members this program calls.
package org.braledex.json;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.braledex.util.Function;

/**
 * A JSON value: a wrapper around {@code null}, a {@link String}, a {@link Number}, a {@link Boolean}, a
 * {@link Map} of String keys (object) or a {@link List} (array), with the pointer of the value from the root it was
 * reached from.
 * <p>
 * The wrapped maps and lists are live: changes through the wrapper show in them and back. A {@link JsonValue} given
 * as a value is unwrapped; collections which hold JsonValues are copied with them unwrapped. Reading
 * {@code get(String)} or {@code get(int)} never gives Java null (an absent member gives a value wrapping null),
 * while {@code get(JsonPointer)} gives Java null when the path is absent.
 */
public class JsonValue implements Cloneable, Iterable<JsonValue> {

    private Object object;
    private final JsonPointer pointer;

    /** Wraps the object (unwrapping a JsonValue) at the root pointer. */
    public JsonValue(Object object) {
        this(object, null);
    }

    /** Wraps the object (unwrapping a JsonValue) at the given pointer (the root when null). */
    public JsonValue(Object object, JsonPointer pointer) {
        if (object instanceof JsonValue) {
            JsonValue other = (JsonValue) object;
            this.object = other.object;
            this.pointer = pointer != null ? pointer : other.pointer;
        } else {
            this.object = object;
            this.pointer = pointer != null ? pointer : new JsonPointer();
        }
    }

    // Static builders

    /** Wraps the object; a JsonValue is unwrapped. */
    public static JsonValue json(Object object) {
        return new JsonValue(object);
    }

    /** Returns a new mutable map holding the fields in order; null fields are skipped. */
    @SafeVarargs
    public static Map<String, Object> object(Map.Entry<String, ?>... fields) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (fields != null) {
            for (Map.Entry<String, ?> field : fields) {
                if (field != null) {
                    map.put(field.getKey(), normalize(field.getValue()));
                }
            }
        }
        return map;
    }

    /** Returns a new empty mutable map sized for the given number of fields. */
    public static Map<String, Object> object(int size) {
        return new LinkedHashMap<>(Math.max(16, size * 4 / 3 + 1));
    }

    /** Returns a new mutable list of the values. */
    public static List<Object> array(Object... values) {
        List<Object> list = new ArrayList<>(values != null ? values.length : 0);
        if (values != null) {
            for (Object value : values) {
                list.add(normalize(value));
            }
        }
        return list;
    }

    /** Returns a field for {@link #object(Map.Entry[])}. */
    public static Map.Entry<String, Object> field(String key, Object value) {
        return new AbstractMap.SimpleEntry<>(key, normalize(value));
    }

    /** Returns a field for {@link #object(Map.Entry[])}, or null (a skipped field) when the value is null. */
    public static Map.Entry<String, Object> fieldIfNotNull(String key, Object value) {
        Object v = value instanceof JsonValue ? ((JsonValue) value).object : value;
        return v == null ? null : field(key, v);
    }

    /**
     * Unwraps a JsonValue; copies a map or collection which holds JsonValues (at any depth) with them unwrapped.
     * Anything else is returned as it is.
     */
    static Object normalize(Object value) {
        if (value instanceof JsonValue) {
            return normalize(((JsonValue) value).object);
        }
        if (value instanceof Map || value instanceof Collection) {
            return holdsJsonValue(value) ? unwrapCopy(value) : value;
        }
        return value;
    }

    private static boolean holdsJsonValue(Object value) {
        if (value instanceof JsonValue) {
            return true;
        }
        if (value instanceof Map) {
            for (Object v : ((Map<?, ?>) value).values()) {
                if (holdsJsonValue(v)) {
                    return true;
                }
            }
        } else if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                if (holdsJsonValue(v)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Object unwrapCopy(Object value) {
        if (value instanceof JsonValue) {
            return unwrapCopy(((JsonValue) value).object);
        }
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                copy.put(e.getKey(), normalize(e.getValue()));
            }
            return copy;
        }
        if (value instanceof Set) {
            Set<Object> copy = new LinkedHashSet<>();
            for (Object v : (Set<?>) value) {
                copy.add(normalize(v));
            }
            return copy;
        }
        if (value instanceof Collection) {
            List<Object> copy = new ArrayList<>();
            for (Object v : (Collection<?>) value) {
                copy.add(normalize(v));
            }
            return copy;
        }
        return value;
    }

    // The wrapped object

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = normalize(object);
    }

    /** Returns the pointer of this value from the root it was reached from. */
    public JsonPointer getPointer() {
        return pointer;
    }

    // Type tests

    public boolean isNull() {
        return object == null;
    }

    public boolean isNotNull() {
        return object != null;
    }

    public boolean isMap() {
        return object instanceof Map;
    }

    public boolean isList() {
        return object instanceof List;
    }

    /** True for any collection, a list or a set. */
    public boolean isCollection() {
        return object instanceof Collection;
    }

    public boolean isString() {
        return object instanceof String;
    }

    public boolean isNumber() {
        return object instanceof Number;
    }

    public boolean isBoolean() {
        return object instanceof Boolean;
    }

    // Checks

    /** Throws {@link JsonValueException} when the value is null. */
    public JsonValue required() {
        if (object == null) {
            throw new JsonValueException(this, "Expecting a value");
        }
        return this;
    }

    /** Throws {@link JsonValueException} when the value is neither null nor of the type. */
    public JsonValue expect(Class<?> type) {
        if (object != null && !type.isInstance(object)) {
            throw new JsonValueException(this, "Expecting a " + type.getName());
        }
        return this;
    }

    /** Returns this value, or the default (at the same pointer) when this value is null. */
    public JsonValue defaultTo(Object defaultValue) {
        return object != null ? this : new JsonValue(normalize(defaultValue), pointer);
    }

    // Conversions

    public <V, E extends Exception> V as(Function<JsonValue, V, E> transformFunction) throws E {
        return transformFunction.apply(this);
    }

    private JsonValueException typeError(String expected) {
        return new JsonValueException(this, "Expecting a " + expected + ", found " + typeName(object));
    }

    private static String typeName(Object o) {
        return o == null ? "null" : o.getClass().getSimpleName();
    }

    public String asString() {
        if (object == null || object instanceof String) {
            return (String) object;
        }
        throw typeError("String");
    }

    public Boolean asBoolean() {
        if (object == null || object instanceof Boolean) {
            return (Boolean) object;
        }
        throw typeError("Boolean");
    }

    public Number asNumber() {
        if (object == null || object instanceof Number) {
            return (Number) object;
        }
        throw typeError("Number");
    }

    public Integer asInteger() {
        Number n = asNumber();
        return n == null || n instanceof Integer ? (Integer) n : Integer.valueOf(n.intValue());
    }

    public Long asLong() {
        Number n = asNumber();
        return n == null || n instanceof Long ? (Long) n : Long.valueOf(n.longValue());
    }

    /** Returns the live map, or null when the value is null. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> asMap() {
        if (object == null || object instanceof Map) {
            return (Map<String, Object>) object;
        }
        throw typeError("Map");
    }

    /**
     * Returns the map with values of the type: the live map when every value already has the type, else a copy
     * with converted values (see {@link #asList(Class)}).
     */
    @SuppressWarnings("unchecked")
    public <V> Map<String, V> asMap(Class<V> type) {
        Map<String, Object> map = asMap();
        if (map == null) {
            return null;
        }
        boolean allOfType = true;
        for (Object v : map.values()) {
            if (v != null && !type.isInstance(v)) {
                allOfType = false;
                break;
            }
        }
        if (allOfType) {
            return (Map<String, V>) map;
        }
        Map<String, V> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            copy.put(e.getKey(), convert(e.getValue(), type, pointer.child(e.getKey())));
        }
        return copy;
    }

    /** Returns the live list (a set is copied into a new list), or null when the value is null. */
    @SuppressWarnings("unchecked")
    public List<Object> asList() {
        if (object == null || object instanceof List) {
            return (List<Object>) object;
        }
        if (object instanceof Collection) {
            return new ArrayList<>((Collection<Object>) object);
        }
        throw typeError("List");
    }

    /**
     * Returns the list with elements of the type: the live list when every element already has the type, else a
     * copy with converted elements. Elements convert to {@link JsonValue} by wrapping, strings to
     * {@link JsonPointer} by parsing, numbers to the other number types; anything else throws
     * {@link JsonValueException}.
     */
    @SuppressWarnings("unchecked")
    public <E> List<E> asList(Class<E> type) {
        List<Object> list = asList();
        if (list == null) {
            return null;
        }
        boolean allOfType = true;
        for (Object v : list) {
            if (v != null && !type.isInstance(v)) {
                allOfType = false;
                break;
            }
        }
        if (allOfType && !(object instanceof Set)) {
            return (List<E>) list;
        }
        List<E> copy = new ArrayList<>(list.size());
        int i = 0;
        for (Object v : list) {
            copy.add(convert(v, type, pointer.child(i++)));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(Object value, Class<T> type, JsonPointer at) {
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        if (type == JsonValue.class) {
            return (T) new JsonValue(value, at);
        }
        if (value instanceof JsonValue) {
            return convert(((JsonValue) value).object, type, at);
        }
        if (type == JsonPointer.class && value instanceof String) {
            return (T) new JsonPointer((String) value);
        }
        if (type == String.class && value instanceof JsonPointer) {
            return (T) value.toString();
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == Integer.class) {
                return (T) Integer.valueOf(n.intValue());
            } else if (type == Long.class) {
                return (T) Long.valueOf(n.longValue());
            } else if (type == Double.class) {
                return (T) Double.valueOf(n.doubleValue());
            } else if (type == Float.class) {
                return (T) Float.valueOf(n.floatValue());
            }
        }
        throw new JsonValueException(new JsonValue(value, at),
                "Expecting a " + type.getName() + ", found " + typeName(value));
    }

    // Navigation

    private static Integer index(String key) {
        if (key == null || key.isEmpty() || key.length() > 9) {
            return null;
        }
        for (int i = 0; i < key.length(); i++) {
            if (!Character.isDigit(key.charAt(i))) {
                return null;
            }
        }
        if (key.length() > 1 && key.charAt(0) == '0') {
            return null;
        }
        return Integer.valueOf(key);
    }

    /** True when the map has the key (even with a null value), or the list has the index. */
    public boolean isDefined(String key) {
        if (object instanceof Map) {
            return ((Map<?, ?>) object).containsKey(key);
        }
        if (object instanceof List) {
            Integer i = index(key);
            return i != null && i < ((List<?>) object).size();
        }
        return false;
    }

    /** Returns the member (a map key, or a list index); an absent member gives a value wrapping null. */
    public JsonValue get(String key) {
        Object child = null;
        if (object instanceof Map) {
            child = ((Map<?, ?>) object).get(key);
        } else if (object instanceof List) {
            Integer i = index(key);
            List<?> list = (List<?>) object;
            if (i != null && i < list.size()) {
                child = list.get(i);
            }
        }
        return new JsonValue(child, pointer.child(key));
    }

    /** Returns the list element; an absent element gives a value wrapping null. */
    public JsonValue get(int index) {
        Object child = null;
        if (object instanceof List) {
            List<?> list = (List<?>) object;
            if (index >= 0 && index < list.size()) {
                child = list.get(index);
            }
        } else if (object instanceof Map) {
            child = ((Map<?, ?>) object).get(Integer.toString(index));
        }
        return new JsonValue(child, pointer.child(index));
    }

    /** Returns the value at the relative path, or Java null when the path is absent. */
    public JsonValue get(JsonPointer pointer) {
        JsonValue current = this;
        for (String token : pointer) {
            if (!current.isDefined(token)) {
                return null;
            }
            current = current.get(token);
        }
        return current;
    }

    /** True when a list (or set) holds the value, or a map has the key. */
    public boolean contains(Object value) {
        Object v = value instanceof JsonValue ? ((JsonValue) value).object : value;
        if (object instanceof Collection) {
            for (Object element : (Collection<?>) object) {
                if (jsonEquals(element, v)) {
                    return true;
                }
            }
            return false;
        }
        if (object instanceof Map) {
            return ((Map<?, ?>) object).containsKey(v);
        }
        return false;
    }

    /**
     * Returns a new set of the keys of a map, of the indexes of a list, or an empty set; changing the value while
     * iterating over it is safe.
     */
    public Set<String> keys() {
        if (object instanceof Map) {
            Set<String> keys = new LinkedHashSet<>();
            for (Object key : ((Map<?, ?>) object).keySet()) {
                keys.add(String.valueOf(key));
            }
            return keys;
        }
        if (object instanceof Collection) {
            Set<String> keys = new LinkedHashSet<>();
            for (int i = 0; i < ((Collection<?>) object).size(); i++) {
                keys.add(Integer.toString(i));
            }
            return keys;
        }
        return Collections.emptySet();
    }

    /** Returns the number of members of a map or list, else 0. */
    public int size() {
        if (object instanceof Map) {
            return ((Map<?, ?>) object).size();
        }
        if (object instanceof Collection) {
            return ((Collection<?>) object).size();
        }
        return 0;
    }

    /** Empties a map or list. */
    public void clear() {
        if (object instanceof Map) {
            ((Map<?, ?>) object).clear();
        } else if (object instanceof Collection) {
            ((Collection<?>) object).clear();
        }
    }

    /**
     * Iterates over the members of a map (its values) or of a list, each with its pointer; nothing for other
     * values. The members are taken when the iteration starts, so changing the value meanwhile is safe.
     */
    @Override
    public Iterator<JsonValue> iterator() {
        List<JsonValue> members = new ArrayList<>(size());
        if (object instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) object).entrySet()) {
                members.add(new JsonValue(e.getValue(), pointer.child(String.valueOf(e.getKey()))));
            }
        } else if (object instanceof Collection) {
            int index = 0;
            for (Object element : (Collection<?>) object) {
                members.add(new JsonValue(element, pointer.child(index++)));
            }
        }
        return Collections.unmodifiableList(members).iterator();
    }

    public Stream<JsonValue> stream() {
        return StreamSupport.stream(Spliterators.spliterator(iterator(), size(), Spliterator.ORDERED), false);
    }

    // Mutation

    @SuppressWarnings("unchecked")
    private Map<String, Object> mapOrFail() {
        if (object instanceof Map) {
            return (Map<String, Object>) object;
        }
        throw typeError("Map");
    }

    @SuppressWarnings("unchecked")
    private List<Object> listOrFail() {
        if (object instanceof List) {
            return (List<Object>) object;
        }
        throw typeError("List");
    }

    /** Sets a map member, or replaces a list element (or appends at the list's size). */
    public JsonValue put(String key, Object value) {
        if (object instanceof List) {
            Integer i = index(key);
            if (i == null) {
                throw new JsonValueException(this, "Expecting a list index, found " + key);
            }
            return put(i.intValue(), value);
        }
        mapOrFail().put(key, normalize(value));
        return this;
    }

    /** Replaces a list element, or appends it at the list's size. */
    public JsonValue put(int index, Object value) {
        List<Object> list = listOrFail();
        if (index == list.size()) {
            list.add(normalize(value));
        } else if (index >= 0 && index < list.size()) {
            list.set(index, normalize(value));
        } else {
            throw new JsonValueException(this, "List index out of range: " + index);
        }
        return this;
    }

    /** Sets the value at the path; the parent must exist. The empty path replaces this value. */
    public JsonValue put(JsonPointer pointer, Object value) {
        if (pointer.isEmpty()) {
            setObject(value);
            return this;
        }
        JsonValue parent = get(pointer.parent());
        if (parent == null || parent.isNull()) {
            throw new JsonValueException(this, "Parent of " + pointer + " does not exist");
        }
        parent.put(pointer.leaf(), value);
        return this;
    }

    /** Sets the value at the path, creating missing (or null) parents as maps. */
    public JsonValue putPermissive(JsonPointer pointer, Object value) {
        if (pointer.isEmpty()) {
            setObject(value);
            return this;
        }
        permissiveParent(pointer).put(pointer.leaf(), value);
        return this;
    }

    private JsonValue permissiveParent(JsonPointer pointer) {
        JsonValue current = this;
        for (int i = 0; i < pointer.size() - 1; i++) {
            String token = pointer.get(i);
            JsonValue child = current.get(token);
            if (child.isNull()) {
                current.put(token, new LinkedHashMap<String, Object>());
                child = current.get(token);
            }
            current = child;
        }
        return current;
    }

    /** Appends the value to a list (or set). */
    @SuppressWarnings("unchecked")
    public JsonValue add(Object value) {
        if (object instanceof Collection) {
            ((Collection<Object>) object).add(normalize(value));
            return this;
        }
        throw typeError("List");
    }

    /** Adds a map member which must not exist yet, or inserts into a list at the index ("-" appends). */
    public JsonValue add(String key, Object value) {
        if (object instanceof List) {
            if ("-".equals(key)) {
                return add(value);
            }
            Integer i = index(key);
            if (i == null) {
                throw new JsonValueException(this, "Expecting a list index, found " + key);
            }
            return add(i.intValue(), value);
        }
        Map<String, Object> map = mapOrFail();
        if (map.containsKey(key)) {
            throw new JsonValueException(this, "Map member " + key + " already exists");
        }
        map.put(key, normalize(value));
        return this;
    }

    /** Inserts into a list at the index. */
    public JsonValue add(int index, Object value) {
        List<Object> list = listOrFail();
        if (index < 0 || index > list.size()) {
            throw new JsonValueException(this, "List index out of range: " + index);
        }
        list.add(index, normalize(value));
        return this;
    }

    /** Adds at the path, creating missing parents as maps; an existing map member is replaced. */
    public JsonValue addPermissive(JsonPointer pointer, Object value) {
        if (pointer.isEmpty()) {
            setObject(value);
            return this;
        }
        JsonValue parent = permissiveParent(pointer);
        if (parent.isList()) {
            parent.add(pointer.leaf(), value);
        } else {
            parent.put(pointer.leaf(), value);
        }
        return this;
    }

    /** Removes a map member or a list element; does nothing when absent. */
    public JsonValue remove(String key) {
        if (object instanceof Map) {
            ((Map<?, ?>) object).remove(key);
        } else if (object instanceof List) {
            Integer i = index(key);
            if (i != null) {
                remove(i.intValue());
            }
        }
        return this;
    }

    /** Removes a list element; does nothing when absent. */
    public JsonValue remove(int index) {
        if (object instanceof List) {
            List<?> list = (List<?>) object;
            if (index >= 0 && index < list.size()) {
                list.remove(index);
            }
        } else if (object instanceof Map) {
            ((Map<?, ?>) object).remove(Integer.toString(index));
        }
        return this;
    }

    /** Removes the value at the path; does nothing when absent. The empty path sets this value to null. */
    public JsonValue remove(JsonPointer pointer) {
        if (pointer.isEmpty()) {
            object = null;
            return this;
        }
        JsonValue parent = get(pointer.parent());
        if (parent != null) {
            parent.remove(pointer.leaf());
        }
        return this;
    }

    // Copies, comparison, string form

    /** Returns a deep copy: maps and lists are copied at every depth; other values are shared. */
    public JsonValue copy() {
        return new JsonValue(deepCopy(object), pointer);
    }

    private static Object deepCopy(Object value) {
        if (value instanceof JsonValue) {
            return deepCopy(((JsonValue) value).object);
        }
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                copy.put(e.getKey(), deepCopy(e.getValue()));
            }
            return copy;
        }
        if (value instanceof Set) {
            Set<Object> copy = new LinkedHashSet<>();
            for (Object v : (Set<?>) value) {
                copy.add(deepCopy(v));
            }
            return copy;
        }
        if (value instanceof Collection) {
            List<Object> copy = new ArrayList<>();
            for (Object v : (Collection<?>) value) {
                copy.add(deepCopy(v));
            }
            return copy;
        }
        return value;
    }

    /** Returns a shallow copy: a wrapped map or list is copied, its members are shared. */
    @Override
    public JsonValue clone() {
        Object copy = object;
        if (object instanceof Map) {
            copy = new LinkedHashMap<>((Map<?, ?>) object);
        } else if (object instanceof Set) {
            copy = new LinkedHashSet<>((Set<?>) object);
        } else if (object instanceof Collection) {
            copy = new ArrayList<>((Collection<?>) object);
        }
        return new JsonValue(copy, pointer);
    }

    /** True when both values are the same JSON (numbers compare by value, nested JsonValues unwrap). */
    public boolean isEqualTo(JsonValue other) {
        return other != null && jsonEquals(object, other.object);
    }

    static boolean jsonEquals(Object a, Object b) {
        if (a instanceof JsonValue) {
            a = ((JsonValue) a).object;
        }
        if (b instanceof JsonValue) {
            b = ((JsonValue) b).object;
        }
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            return compareNumbers((Number) a, (Number) b) == 0;
        }
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> ma = (Map<?, ?>) a;
            Map<?, ?> mb = (Map<?, ?>) b;
            if (ma.size() != mb.size()) {
                return false;
            }
            for (Map.Entry<?, ?> e : ma.entrySet()) {
                if (!mb.containsKey(e.getKey()) || !jsonEquals(e.getValue(), mb.get(e.getKey()))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof List && b instanceof List) {
            List<?> la = (List<?>) a;
            List<?> lb = (List<?>) b;
            if (la.size() != lb.size()) {
                return false;
            }
            for (int i = 0; i < la.size(); i++) {
                if (!jsonEquals(la.get(i), lb.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof Collection && b instanceof Collection) {
            Collection<?> ca = (Collection<?>) a;
            Collection<?> cb = (Collection<?>) b;
            if (ca.size() != cb.size()) {
                return false;
            }
            outer:
            for (Object x : ca) {
                for (Object y : cb) {
                    if (jsonEquals(x, y)) {
                        continue outer;
                    }
                }
                return false;
            }
            return true;
        }
        return a.equals(b);
    }

    /** Compares two numbers by value. */
    static int compareNumbers(Number a, Number b) {
        if (isIntegral(a) && isIntegral(b)) {
            if (a instanceof BigInteger || b instanceof BigInteger) {
                return new BigInteger(a.toString()).compareTo(new BigInteger(b.toString()));
            }
            return Long.compare(a.longValue(), b.longValue());
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return Double.compare(a.doubleValue(), b.doubleValue());
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte
                || n instanceof BigInteger;
    }

    static int jsonHashCode(Object o) {
        if (o instanceof JsonValue) {
            return jsonHashCode(((JsonValue) o).object);
        }
        if (o == null) {
            return 0;
        }
        if (o instanceof Number) {
            return Double.hashCode(((Number) o).doubleValue());
        }
        if (o instanceof Map) {
            int h = 0;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                h += java.util.Objects.hashCode(e.getKey()) ^ jsonHashCode(e.getValue());
            }
            return h;
        }
        if (o instanceof List) {
            int h = 1;
            for (Object v : (List<?>) o) {
                h = 31 * h + jsonHashCode(v);
            }
            return h;
        }
        if (o instanceof Collection) {
            int h = 0;
            for (Object v : (Collection<?>) o) {
                h += jsonHashCode(v);
            }
            return h;
        }
        return o.hashCode();
    }

    /** Equal when the wrapped values are the same JSON; the pointers are not compared. */
    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof JsonValue && jsonEquals(object, ((JsonValue) o).object));
    }

    @Override
    public int hashCode() {
        return jsonHashCode(object);
    }

    /** Returns the value as JSON text. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, object);
        return sb.toString();
    }

    static void writeJson(StringBuilder sb, Object o) {
        if (o instanceof JsonValue) {
            o = ((JsonValue) o).object;
        }
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Number) {
            Number n = (Number) o;
            if ((n instanceof Double && (((Double) n).isNaN() || ((Double) n).isInfinite()))
                    || (n instanceof Float && (((Float) n).isNaN() || ((Float) n).isInfinite()))) {
                sb.append("null");
            } else {
                sb.append(n);
            }
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeString(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof Collection || o instanceof Object[]) {
            Iterable<?> items = o instanceof Object[] ? java.util.Arrays.asList((Object[]) o) : (Collection<?>) o;
            sb.append('[');
            boolean first = true;
            for (Object v : items) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeJson(sb, v);
            }
            sb.append(']');
        } else if (o instanceof Enum) {
            writeString(sb, ((Enum<?>) o).name());
        } else {
            writeString(sb, o.toString());
        }
    }

    static void writeString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"':
                sb.append("\\\"");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            case '\b':
                sb.append("\\b");
                break;
            case '\f':
                sb.append("\\f");
                break;
            default:
                if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        sb.append('"');
    }
}
