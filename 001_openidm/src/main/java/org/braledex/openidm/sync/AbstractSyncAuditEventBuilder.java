package org.braledex.openidm.sync;

import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import org.braledex.audit.events.AuditEvent;
import org.braledex.json.JsonValue;

/**
 * Builds the audit event of a synchronization or reconciliation step, field by field.
 *
 * @param <T> the builder's own type, returned by each setter
 */
abstract class AbstractSyncAuditEventBuilder<T extends AbstractSyncAuditEventBuilder<T>> {
    private final JsonValue event = json(object());

    @SuppressWarnings("unchecked")
    T field(String name, Object value) {
        event.put(name, value);
        return (T) this;
    }

    AuditEvent toEvent() {
        return new AuditEvent(event.copy());
    }
}
