package org.braledex.openidm.workflow.activiti.impl.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import javax.validation.constraints.NotNull;

import org.braledex.api.annotations.Default;
import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.ReadOnly;
import org.braledex.api.annotations.Title;

/**
 * Shape of a finished or historic task. Unlike TaskInstance it has end time, duration, work time
 * and delete reason, and it has no candidates or form properties. Duration and work time are boxed
 * Long values and are null until they are known.
 */
@Title("Task Instance History")
public class TaskInstanceHistory {

    /** Flowable DB Id */
    @JsonProperty(value = "_id")
    @ReadOnly
    @NotNull
    @Description("ID")
    public String id;

    /** Flowable Rev */
    @JsonProperty(value = "_rev")
    @ReadOnly
    @NotNull
    @Description("Revision")
    public String rev;

    /** Assignee */
    @Description("Assignee")
    public String assignee;

    /** HistoricTaskInstanceEntity Category */
    @Description("Category")
    public String category;

    /** Claim Time */
    @Description("Claim Time")
    public Date claimTime;

    /** Create Time */
    @Description("Create Time")
    public Date createTime;

    /** HistoricTaskInstanceEntity delete reason */
    @Description("Delete Reason (e.g., completed, deleted, etc.)")
    public String deleteReason;

    /** Was deleted during transaction in the current command context. */
    @Description("Deleted when `true`")
    public boolean deleted;

    /** Description */
    @Description("Description")
    public String description;

    /** Due Date */
    @Description("Due Date")
    public Date dueDate;

    /** Duration */
    @Description("Duration in milliseconds")
    public Long durationInMillis;

    /** End Time */
    @Description("End Time")
    public Date endTime;

    /** Execution ID */
    @Description("Execution ID")
    public String executionId;

    /** Form Key */
    @Description("Form Key")
    public String formKey;

    /** ID prefix */
    @Description("ID prefix")
    public String idPrefix;

    /** Was inserted during transaction in the current command context. */
    @Description("Inserted when `true`")
    public boolean inserted;

    /** Last Updated Time */
    @Description("Last Updated Time")
    public Date lastUpdateTime;

    /** Name */
    @Description("Name")
    public String name;

    /** Owner */
    @Description("Owner")
    public String owner;

    /** Parent Task Id */
    @Description("Parent Task ID")
    public String parentTaskId;

    /** Priority */
    @Description("Priority")
    @Default(value = "50")
    public int priority;

    /** Process Definition Id */
    @Description("Process Definition ID")
    public String processDefinitionId;

    /** Process Instance Id */
    @Description("Process Instance ID")
    public String processInstanceId;

    /** Propagated Stage Instance Id */
    @Description("Propagated Stage Instance ID")
    public String propagatedStageInstanceId;

    /** Next revision */
    @Description("Next revision")
    public int revisionNext;

    /** Scope Definition Id */
    @Description("Scope Definition ID")
    public String scopeDefinitionId;

    /** Scope Id */
    @Description("Scope ID")
    public String scopeId;

    /** Scope Type */
    @Description("Scope Type")
    public String scopeType;

    /** Sub Scope Id */
    @Description("Sub Scope ID")
    public String subScopeId;

    /** Task Definition Key */
    @Description("Task Definition Key")
    public String taskDefinitionKey;

    /** Tenant Id */
    @Description("Tenant ID")
    public String tenantId;

    /** Was updated during transaction in the current command context. */
    @Description("Updated when `true`")
    public boolean updated;

    /** Work Time (ms) */
    @Description("Work Time (ms)")
    public Long workTimeInMillis;

    /** Variables */
    @Description("Variables")
    public Variables variables;

}
