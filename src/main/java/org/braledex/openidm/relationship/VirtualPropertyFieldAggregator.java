package org.braledex.openidm.relationship;

import org.braledex.json.JsonValue;

/**
 * Gathers the values of relationship-derived virtual properties while the relationships are walked: each
 * property starts from its seeded empty value, and each entry found is added to a list property or becomes the
 * value of a single one.
 */
class VirtualPropertyFieldAggregator {

    private final JsonValue state;

    /**
     * @param existing the virtual properties before
     * @param initialFields the properties to compute, with their empty values
     */
    VirtualPropertyFieldAggregator(JsonValue existing, JsonValue initialFields) {
        // A map is used as is rather than copied; any other value, null included, starts from an
        // empty object.
        this.state = existing.isMap() ? existing : JsonValue.json(JsonValue.object());
        // Seeds overwrite existing values of the same name, so each computed property restarts
        // from its empty value.
        state.asMap().putAll(initialFields.asMap());
    }

    /**
     * Adds an entry found for the virtual property.
     *
     * @param virtualPropertyName the property
     * @param entry the entry
     */
    void addRefEntry(String virtualPropertyName, JsonValue entry) {
        final JsonValue current = state.get(virtualPropertyName);
        // A list seed collects every entry; otherwise each entry replaces the last, so the final
        // one added wins.
        if (current.isList()) {
            current.add(entry.getObject());
        } else {
            state.put(virtualPropertyName, entry.getObject());
        }
    }

    /** @return the virtual properties gathered */
    JsonValue getJsonValue() {
        return state;
    }
}
