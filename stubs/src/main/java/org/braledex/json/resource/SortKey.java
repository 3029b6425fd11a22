// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import java.util.Objects;

import org.braledex.json.JsonPointer;

/** A field to sort query results by, ascending or descending. */
public final class SortKey {

    private final JsonPointer field;
    private final boolean ascendingOrder;

    private SortKey(JsonPointer field, boolean ascendingOrder) {
        this.field = Objects.requireNonNull(field);
        this.ascendingOrder = ascendingOrder;
    }

    /**
     * Returns a key sorting by the field in ascending order.
     *
     * @param field the field
     * @return the key
     */
    public static SortKey ascendingOrder(JsonPointer field) {
        return new SortKey(field, true);
    }

    /**
     * Returns a key sorting by the field in ascending order.
     *
     * @param field the field, as a JSON pointer
     * @return the key
     */
    public static SortKey ascendingOrder(String field) {
        return ascendingOrder(new JsonPointer(field));
    }

    /**
     * Returns a key sorting by the field in descending order.
     *
     * @param field the field
     * @return the key
     */
    public static SortKey descendingOrder(JsonPointer field) {
        return new SortKey(field, false);
    }

    /**
     * Parses a sort key: the field, as a JSON pointer, after an optional {@code +} (ascending, the default) or
     * {@code -} (descending).
     *
     * @param key the key, such as {@code "-name"} or {@code "+/address/city"}
     * @return the key
     * @throws IllegalArgumentException if no field is named
     */
    public static SortKey valueOf(String key) {
        String trimmed = key == null ? "" : key.trim();
        boolean ascending = !trimmed.startsWith("-");
        if (trimmed.startsWith("+") || trimmed.startsWith("-")) {
            trimmed = trimmed.substring(1);
        }
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("A sort key must name a field: '" + key + "'");
        }
        return new SortKey(new JsonPointer(trimmed), ascending);
    }

    /** Returns the field to sort by. */
    public JsonPointer getField() {
        return field;
    }

    /** Returns whether the order is ascending. */
    public boolean isAscendingOrder() {
        return ascendingOrder;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SortKey)) {
            return false;
        }
        SortKey other = (SortKey) o;
        return ascendingOrder == other.ascendingOrder && field.equals(other.field);
    }

    @Override
    public int hashCode() {
        return Objects.hash(field, ascendingOrder);
    }

    /** Returns the key in the form {@link #valueOf(String)} reads, such as {@code "-/name"}. */
    @Override
    public String toString() {
        return (ascendingOrder ? "+" : "-") + field;
    }
}
