package org.braledex.openidm.workflow.activiti.impl.api;

import javax.validation.constraints.NotNull;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * Body of a trigger action; with transient variables the trigger is sent synchronously.
 */
@Title("Trigger Request")
public class ExecutionTriggerActionRequest {

    /** Execution ID */
    @NotNull
    @Description("Execution ID")
    public String executionId;

    /** Process Variables */
    @Description("Process variables")
    public Variables processVariables;

    /** Transient Variables */
    @Description("Transient variables")
    public Variables transientVariables;

}
