package org.braledex.openidm.workflow.activiti.impl.api;

import javax.validation.constraints.NotNull;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * Body of a signal action; with process variables the signal is sent synchronously.
 */
@Title("Signal Request")
public class ExecutionSignalActionRequest {

    /** Signal Name */
    @NotNull
    @Description("Signal name")
    public String signalName;

    /** Execution ID */
    @Description("Execution ID, or all executions subscribed to the signal when absent")
    public String executionId;

    /** Process Variables */
    @Description("Process variables")
    public Variables processVariables;

}
