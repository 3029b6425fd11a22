// Stand-in for the maker's library org.braledex.monitoring: only the members this program calls.
package org.braledex.monitoring.api.instrument;

import java.util.Objects;

/**
 * A key and value that tells meters of the same name apart.
 */
public final class Tag {

    private final String key;
    private final String value;

    private Tag(String key, String value) {
        this.key = Objects.requireNonNull(key, "key");
        this.value = value == null ? "" : value;
    }

    /**
     * Returns a tag.
     *
     * @param key the key
     * @param value the value ({@code null} becomes the empty string)
     * @return the tag
     */
    public static Tag of(String key, String value) {
        return new Tag(key, value);
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tag && key.equals(((Tag) o).key) && value.equals(((Tag) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
