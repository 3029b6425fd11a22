package org.braledex.openidm.metrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.braledex.monitoring.api.instrument.Tag;
import org.braledex.monitoring.api.instrument.Tags;

/**
 * The name of a metric: dotted parts plus tags. A tag's value usually also stands among the parts, so that the
 * hierarchical name tells the series apart; the plain name leaves those values out, the tags carrying them instead.
 * For example {@code name(Tags.of("filter", "create").and("notification", "f1"), "filter.notification", "f1",
 * "create")} has the hierarchical name {@code filter.notification.f1.create} and the name
 * {@code filter.notification}.
 */
public final class Name {

    private final List<String> parts;
    private final Tags tags;

    private Name(Tags tags, List<String> parts) {
        this.tags = tags;
        // The list is built by the factory and not shared, so this read-only view cannot change
        // under it.
        this.parts = Collections.unmodifiableList(parts);
    }

    /**
     * Returns a name without tags.
     *
     * @param name the first part
     * @param names more parts
     * @return the name
     */
    public static Name name(String name, String... names) {
        return name(Tags.empty(), name, names);
    }

    /**
     * Returns a name with one tag.
     *
     * @param tag the tag
     * @param name the first part
     * @param names more parts
     * @return the name
     */
    public static Name name(Tag tag, String name, String... names) {
        return name(Tags.of(tag), name, names);
    }

    /**
     * Returns a name with tags.
     *
     * @param tags the tags
     * @param name the first part
     * @param names more parts
     * @return the name
     */
    public static Name name(Tags tags, String name, String... names) {
        // A null part or null tags are rejected at construction, not when the name is used.
        final List<String> parts = new ArrayList<>(names.length + 1);
        parts.add(Objects.requireNonNull(name, "name"));
        for (String part : names) {
            parts.add(Objects.requireNonNull(part, "name part"));
        }
        return new Name(Objects.requireNonNull(tags, "tags"), parts);
    }

    /**
     * Returns the parts joined with dots, leaving out, after the first part, one occurrence of each tag's value.
     *
     * @return the name
     */
    public String getName() {
        // The first part is never removed, even when it equals a tag value.
        final List<String> remaining = new ArrayList<>(parts.subList(1, parts.size()));
        for (Tag tag : tags) {
            // remove drops only the first matching part. A tag value not among the parts removes
            // nothing.
            remaining.remove(tag.getValue());
        }
        remaining.add(0, parts.get(0));
        return String.join(".", remaining);
    }

    /**
     * Returns all the parts joined with dots.
     *
     * @return the hierarchical name
     */
    public String getHierarchicalName() {
        return String.join(".", parts);
    }

    /** @return the tags */
    public Tags getTags() {
        return tags;
    }

    @Override
    public String toString() {
        // The hierarchical name followed by the tags' text.
        return getHierarchicalName() + tags;
    }
}
