// Stand-in for the maker's library org.braledex.monitoring: only the members this program calls.
package org.braledex.monitoring.api.instrument;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * An immutable set of tags, sorted by key; a key appears once (a later tag replaces an earlier one of its key).
 */
public final class Tags implements Iterable<Tag> {

    private static final Tags EMPTY = new Tags(new TreeMap<>());

    private final Map<String, Tag> tags;

    private Tags(TreeMap<String, Tag> tags) {
        this.tags = Collections.unmodifiableMap(tags);
    }

    public static Tags empty() {
        return EMPTY;
    }

    /**
     * Returns the tags of key/value pairs.
     *
     * @param keyValues keys and values, alternating
     * @return the tags
     * @throws IllegalArgumentException if a key has no value
     */
    public static Tags of(String... keyValues) {
        return EMPTY.and(keyValues);
    }

    public static Tags of(Tag... tags) {
        return EMPTY.and(tags);
    }

    /**
     * Returns these tags and more.
     *
     * @param keyValues keys and values, alternating
     * @return the combined tags
     * @throws IllegalArgumentException if a key has no value
     */
    public Tags and(String... keyValues) {
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException("Tag keys and values must come in pairs");
        }
        final Tag[] more = new Tag[keyValues.length / 2];
        for (int i = 0; i < more.length; i++) {
            more[i] = Tag.of(keyValues[2 * i], keyValues[2 * i + 1]);
        }
        return and(more);
    }

    public Tags and(Tag... more) {
        return and(Arrays.asList(more));
    }

    public Tags and(Iterable<Tag> more) {
        if (more == null) {
            return this;
        }
        final TreeMap<String, Tag> combined = new TreeMap<>(tags);
        for (Tag tag : more) {
            combined.put(tag.getKey(), tag);
        }
        return new Tags(combined);
    }

    @Override
    public Iterator<Tag> iterator() {
        return tags.values().iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tags && tags.equals(((Tags) o).tags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tags);
    }

    @Override
    public String toString() {
        return tags.values().toString();
    }
}
