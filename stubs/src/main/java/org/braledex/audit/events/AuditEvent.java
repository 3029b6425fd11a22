// Stand-in for the maker's library org.braledex.audit: only the members this program calls.
package org.braledex.audit.events;

import java.util.Objects;

import org.braledex.json.JsonValue;

/**
 * An audit event: the JSON record written to an audit topic.
 */
public final class AuditEvent {

    private final JsonValue value;

    /**
     * Creates an event.
     *
     * @param value the record
     */
    public AuditEvent(JsonValue value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    /** @return the record */
    public JsonValue getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
