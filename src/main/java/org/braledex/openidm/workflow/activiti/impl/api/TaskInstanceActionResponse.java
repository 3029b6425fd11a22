/*
 * Reports which action a task request performed. Jackson reads and writes actionName under the
 * JSON key "Task action performed", not under the field name.
 */
package org.braledex.openidm.workflow.activiti.impl.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.ReadOnly;
import org.braledex.api.annotations.Title;

@Title("Action Response")
public class TaskInstanceActionResponse {

    /** Action Name */
    @JsonProperty("Task action performed")
    @ReadOnly
    @NotNull
    @Description("Action Name")
    public String actionName;

}
