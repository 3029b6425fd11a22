/*
 * Public fields give the API description's shape of one queued synchronization event: the mapping
 * and changed resource it concerns, the node holding it, its state and action, its queue date, and
 * the resource before and after the change.
 */
package org.braledex.openidm.sync.impl.api;

import java.util.Map;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * An event of the synchronization queue, as {@code sync/queue} answers it.
 */
@Title("Synchronization Queue Event")
public class SyncQueueHandlerEvent {

    @Description("Event ID")
    public String _id;
    @Description("Mapping name")
    public String mapping;
    @Description("ID of the node that acquired the event")
    public String nodeId;
    @Description("Collection of the changed resource")
    public String resourceCollection;
    @Description("ID of the changed resource")
    public String resourceId;
    /**
     * The state is a plain string, so nothing in this class limits it to the three values
     * described.
     */
    @Description("Event state: PENDING, ACQUIRED or COMPLETED")
    public String state;
    @Description("Synchronization action")
    public String syncAction;
    @Description("Date the event was queued")
    public String createDate;
    @Description("The resource before the change")
    public Map<String, Object> oldObject;
    @Description("The resource after the change")
    public Map<String, Object> newObject;
}
