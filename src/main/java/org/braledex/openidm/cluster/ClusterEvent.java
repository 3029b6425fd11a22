package org.braledex.openidm.cluster;

import org.braledex.json.JsonValue;

/**
 * An event sent in the cluster: its type, the instance it concerns, the listener it is for and its details.
 */
public class ClusterEvent {

    /**
     * All fields are final and set once. The details object is kept as passed, so later changes by
     * the caller show through getDetails.
     */
    private final ClusterEventType type;
    private final String instanceId;
    private final String listenerId;
    private final JsonValue details;

    /**
     * Creates an event.
     *
     * @param type the type
     * @param instanceId the instance the event concerns (for a custom event, what its listener reads it as)
     * @param listenerId the id of the listener the event is for
     * @param details the details
     */
    public ClusterEvent(ClusterEventType type, String instanceId, String listenerId, JsonValue details) {
        this.type = type;
        this.instanceId = instanceId;
        // ClusterManager hands every event to all its listeners whatever this id is.
        this.listenerId = listenerId;
        this.details = details;
    }

    public ClusterEventType getType() {
        return type;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getListenerId() {
        return listenerId;
    }

    public JsonValue getDetails() {
        return details;
    }
}
