// Stand-in for the maker's library org.braledex.http: only the members this program calls.
package org.braledex.http.protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The headers of an HTTP message. Names are case-insensitive; each name holds one or more values.
 */
public final class Headers {

    private final Map<String, List<String>> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Replaces the values of a header. A collection or array gives several values; {@code null} removes the header.
     *
     * @param name the header name
     * @param value the value(s)
     * @return this
     */
    public Headers put(String name, Object value) {
        values.remove(name);
        return add(name, value);
    }

    /**
     * Adds values to a header.
     *
     * @param name the header name
     * @param value the value(s)
     * @return this
     */
    public Headers add(String name, Object value) {
        final List<String> list = toStrings(value);
        if (!list.isEmpty()) {
            values.computeIfAbsent(name, n -> new ArrayList<>()).addAll(list);
        }
        return this;
    }

    /**
     * Returns the first value of a header.
     *
     * @param name the header name
     * @return the first value, or {@code null} if absent
     */
    public String getFirst(String name) {
        final List<String> list = values.get(name);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public boolean containsKey(String name) {
        return values.containsKey(name);
    }

    /**
     * Returns a copy of the headers as a map of header names to their values.
     *
     * @return the headers
     */
    public Map<String, List<String>> asMapOfHeaders() {
        final Map<String, List<String>> copy = new LinkedHashMap<>();
        values.forEach((name, list) -> copy.put(name, new ArrayList<>(list)));
        return copy;
    }

    private static List<String> toStrings(Object value) {
        final List<String> list = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                if (o != null) {
                    list.add(o.toString());
                }
            }
        } else if (value instanceof Object[]) {
            for (Object o : (Object[]) value) {
                if (o != null) {
                    list.add(o.toString());
                }
            }
        } else if (value != null) {
            list.add(value.toString());
        }
        return list;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
