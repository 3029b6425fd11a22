package org.braledex.openidm.workflow.activiti.impl.api;

import javax.validation.constraints.NotNull;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * Body of a message action; with process variables the message is sent synchronously.
 */
@Title("Message Request")
public class ExecutionMessageActionRequest {

    /** Message Name */
    @NotNull
    @Description("Message name")
    public String messageName;

    /** Execution ID */
    @NotNull
    @Description("Execution ID")
    public String executionId;

    /** Process Variables */
    @Description("Process variables")
    public Variables processVariables;

}
