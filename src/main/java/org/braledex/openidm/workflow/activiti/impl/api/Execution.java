package org.braledex.openidm.workflow.activiti.impl.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.ReadOnly;
import org.braledex.api.annotations.Title;

/**
 * Shape of a workflow execution: a path of a process instance and where it waits.
 */
@Title("Execution")
public class Execution {

    /** Flowable DB Id */
    @JsonProperty(value = "_id")
    @ReadOnly
    @NotNull
    @Description("ID")
    public String id;

    /** Name */
    @Description("Name")
    public String name;

    /** Description */
    @Description("Description")
    public String description;

    /** Ended */
    @Description("Ended when `true`")
    public boolean ended;

    /** Suspended */
    @Description("Suspended when `true`")
    public boolean suspended;

    /** Activity ID */
    @Description("Activity ID")
    public String activityId;

    /** Parent ID */
    @Description("Parent execution ID")
    public String parentId;

    /** Super Execution ID */
    @Description("Super execution ID")
    public String superExecutionId;

    /** Process Instance ID */
    @Description("Process Instance ID")
    public String processInstanceId;

    /** Root Process Instance ID */
    @Description("Root Process Instance ID")
    public String rootProcessInstanceId;

}
