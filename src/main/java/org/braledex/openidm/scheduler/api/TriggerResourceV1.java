/*
 * Describes a trigger in the version 1 form that V2ToV1TriggerConverter builds, with the state
 * given as a number.
 */
package org.braledex.openidm.scheduler.api;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * Trigger (API description bean).
 */
@Title("Trigger")
public class TriggerResourceV1 {

    @Description("The trigger id, group.name")
    public String _id;

    @Description("The trigger name")
    public String name;

    @Description("The trigger group")
    public String group;

    /**
     * The number is the Quartz state's position minus one, so PAUSED gives 1.
     */
    @Description("0 normal, 1 paused, 2 complete, 3 error, 4 blocked")
    public Integer state;

    @Description("The node that stored the trigger")
    public String nodeId;

    @Description("The trigger, serialized")
    public String serialized;
}
