/*
 * Describes a trigger as the repository keeps it in version 2, with a readable state name, job key
 * and fire times.
 */
package org.braledex.openidm.scheduler.api;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * Trigger (API description bean).
 */
@Title("Trigger")
public class TriggerResourceV2 {

    /**
     * For example, a trigger named t1 in group sched has the id sched.t1.
     */
    @Description("The trigger id, group.name")
    public String _id;

    @Description("The trigger name")
    public String name;

    @Description("The trigger group")
    public String group;

    @Description("The key of the job the trigger fires, group.name")
    public String jobKey;

    /**
     * V2ToV1TriggerConverter turns these names into the numbers used by TriggerResourceV1.
     */
    @Description("NORMAL, PAUSED, COMPLETE, ERROR or BLOCKED")
    public String state;

    @Description("When the trigger fires next")
    public String nextFireTime;

    @Description("When the trigger fired last")
    public String previousFireTime;

    @Description("The node that stored the trigger")
    public String nodeId;

    @Description("The trigger, serialized")
    public String serialized;
}
