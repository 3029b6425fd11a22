// Stand-in for the maker's library org.braledex.audit: only the members this program calls.
package org.braledex.audit.events;

import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.braledex.json.JsonValue;

/**
 * Builds audit events. Every event has an id, a timestamp, a transaction id and an event name; subclasses add
 * the fields of their topic with the chainable {@link #put}.
 *
 * @param <T> the concrete builder, returned by the chainable methods
 */
public abstract class AuditEventBuilder<T extends AuditEventBuilder<T>> {

    /** The fields of the event under construction. */
    protected final JsonValue jsonValue = json(object());

    protected AuditEventBuilder() {
    }

    @SuppressWarnings("unchecked")
    protected final T self() {
        return (T) this;
    }

    public final T eventName(String eventName) {
        return put("eventName", eventName);
    }

    public final T transactionId(String transactionId) {
        return put("transactionId", transactionId);
    }

    public final T timestamp(long epochMillis) {
        return put("timestamp", Instant.ofEpochMilli(epochMillis).toString());
    }

    public final T userId(String userId) {
        return put("userId", userId);
    }

    public final T trackingIds(List<String> trackingIds) {
        return put("trackingIds", trackingIds);
    }

    /**
     * Sets a field of the event; {@code null} removes it.
     *
     * @param field the field
     * @param value the value
     * @return this
     */
    public final T put(String field, Object value) {
        if (value == null) {
            jsonValue.remove(field);
        } else {
            jsonValue.put(field, value);
        }
        return self();
    }

    /**
     * Builds the event, giving it an id and a timestamp if it has none.
     *
     * @return the event
     * @throws IllegalStateException if the transaction id or event name is missing
     */
    public AuditEvent toEvent() {
        if (!jsonValue.isDefined("_id")) {
            jsonValue.put("_id", UUID.randomUUID().toString());
        }
        if (!jsonValue.isDefined("timestamp")) {
            timestamp(System.currentTimeMillis());
        }
        if (jsonValue.get("transactionId").isNull() || jsonValue.get("eventName").isNull()) {
            throw new IllegalStateException("An audit event needs a transactionId and an eventName");
        }
        return new AuditEvent(jsonValue.copy());
    }
}
