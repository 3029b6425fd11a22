package org.braledex.openidm.workflow.activiti.impl.api;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.ReadOnly;
import org.braledex.api.annotations.Title;

/**
 * Result of an execution action, naming the action performed.
 */
@Title("Action Response")
public class GenericActionResponse {

    /** Action Name */
    @ReadOnly
    @Description("Action performed")
    public String actionCompleted;

}
