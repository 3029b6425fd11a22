package org.braledex.openidm.sync;

import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.time.Instant;

import org.braledex.audit.events.AuditEvent;
import org.braledex.json.JsonValue;
import org.braledex.services.context.Context;
import org.braledex.services.context.TransactionIdContext;

/**
 * Builds the audit event of a synchronization or reconciliation step, field by field.
 *
 * @param <T> the builder's own type, returned by each setter
 */
abstract class AbstractSyncAuditEventBuilder<T extends AbstractSyncAuditEventBuilder<T>> {
    private final JsonValue event = json(object());

    /**
     * Sets the fields every event has: its time, its name, and the transaction it belongs to.
     *
     * @param transactionId used when the context carries no transaction id
     */
    T event(String eventName, Context context, String transactionId) {
        // The context's transaction id wins, and the parameter is used only when the context has
        // none.
        return field("timestamp", Instant.now().toString()).field("eventName", eventName)
                .field("transactionId", context.as(TransactionIdContext.class)
                        .map(c -> c.getTransactionId().getValue()).orElse(transactionId));
    }

    @SuppressWarnings("unchecked")
    T field(String name, Object value) {
        event.put(name, value);
        // The cast holds as long as each subclass names itself as T.
        return (T) this;
    }

    AuditEvent toEvent() {
        // The event gets a copy, so later field calls on this builder do not change an event
        // already built.
        return new AuditEvent(event.copy());
    }
}
