/*
 * Request body for claiming a task, carrying the required ID of the user the task is assigned to.
 */
package org.braledex.openidm.workflow.activiti.impl.api;

import javax.validation.constraints.NotNull;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

@Title("Claim Request")
public class TaskInstanceClaimActionRequest {

    @NotNull
    /** User Id to assign the task to */
    @Description("User to assign task to")
    public String userId;

}
