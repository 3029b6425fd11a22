package org.braledex.openidm.sync.failure;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.Map;

/**
 * The details of a queued synchronization event that failed, handed to a {@link SyncFailureHandler}.
 */
public class SyncFailure {
    private final String eventId;
    private final String resourceId;
    private final String sourceObjectSet;
    private final String targetObjectSet;
    private final String eventJson;

    public SyncFailure(String eventId, String resourceId, String sourceObjectSet, String targetObjectSet,
            String eventJson) {
        this.eventId = eventId;
        this.resourceId = resourceId;
        this.sourceObjectSet = sourceObjectSet;
        this.targetObjectSet = targetObjectSet;
        this.eventJson = eventJson;
    }

    public String getEventId() {
        return eventId;
    }

    /**
     * @return the failure as the {@code failureCause} binding of a dead-letter script
     */
    public Map<String, Object> toMap() {
        // A dead-letter script reads these keys. The event value is the event as a JSON string,
        // not parsed.
        return json(object(field("eventId", eventId), field("resourceId", resourceId),
                field("source", sourceObjectSet), field("target", targetObjectSet), field("event", eventJson)))
                .asMap();
    }

    @Override
    public String toString() {
        // The map form, so log lines show the same fields a script receives.
        return toMap().toString();
    }
}
