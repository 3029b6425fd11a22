package org.braledex.openidm.workflow.activiti.impl.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.flowable.task.api.DelegationState;
import org.braledex.api.annotations.Default;
import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.ReadOnly;
import org.braledex.api.annotations.Title;

/**
 * Shape of a live task instance for the API. Primitive counters and flags always appear in output,
 * so a 0 or false cannot distinguish "unset" from a real value. The priority default of 50 is
 * schema metadata only, and the Java field itself starts at 0. The suspended flag and
 * suspensionState carry the same state in two forms, 1 for active and 2 for suspended, and must
 * stay in agreement. Form properties are an array of name/value maps, one map per property.
 */
@Title("Task Instance")
public class TaskInstance {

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

    /** Was this task canceled? */
    @Description("Canceled when `true`")
    public boolean canceled;

    /** Category */
    @Description("Category")
    public String category;

    /** Claim Time */
    @Description("Claim Time")
    public Date claimTime;

    /** Count Enabled */
    @Description("Count Enabled when `true`")
    public boolean countEnabled;

    /** Create Time */
    @Description("Create Time")
    public Date createTime;

    /** Delegation State */
    @Description("Delegation State")
    public DelegationState delegationState;

    /** Was deleted during transaction in the current command context. */
    @Description("Deleted when `true`")
    public boolean deleted;

    /** Description */
    @Description("Description")
    public String description;

    /** Due Date */
    @Description("Due Date")
    public Date dueDate;

    /** Event Handler Id */
    @Description("Event Handler ID")
    public String eventHandlerId;

    /** Event Name */
    @Description("Event Name")
    public String eventName;

    /** Execution ID */
    @Description("Execution ID")
    public String executionId;

    /** Form Key */
    @Description("Form Key")
    public String formKey;

    /** ID prefix */
    @Description("ID prefix")
    public String idPrefix;

    /** Identity Link Count */
    @Description("Identity Link Count")
    public int identityLinkCount;

    /** Was inserted during transaction in the current command context. */
    @Description("Inserted when `true`")
    public boolean inserted;

    /** Localized description */
    @Description("Localized description")
    public String localizedDescription;

    /** Localized name */
    @Description("Localized Name")
    public String localizedName;

    /** Name */
    @Description("Name")
    public String name;

    /** Original assignee */
    @Description("Original Assignee")
    public String originalAssignee;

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

    /** Sub Task Count */
    @Description("Sub Task Count")
    public int subTaskCount;

    /** Suspension State */
    @Description("Suspended state when `true`")
    public boolean suspended;

    /** Suspension state int value (1=active 2=suspended) */
    @Description("Suspended state (1=active 2=suspended)")
    public int suspensionState;

    /** Task Definition Id */
    @Description("Task Definition ID")
    public String taskDefinitionId;

    /** Task Definition Key */
    @Description("Task Definition Key")
    public String taskDefinitionKey;

    /** Tenant Id */
    @Description("Tenant ID")
    public String tenantId;

    /** Was updated during transaction in the current command context. */
    @Description("Updated when `true`")
    public boolean updated;

    /** Variable Count */
    @Description("Variable Count")
    public int variableCount;

    /** Delegate */
    @Description("Delegate")
    public String delegate;

    /** assignee */
    @Description("Assignee")
    public String assignee;

    /** Pointer to the OpenIDM User Id */
    @Description("Assignee User ID")
    public String openidmAssigneeId;

    /** Form properties */
    @Description("Form properties (name/value pairs)")
    public Map<String,String>[] formProperties;

    /** Variables */
    @Description("Variables")
    public Variables variables;

    /** Candidate users and groups */
    @Description("Candidates")
    public Candidates candidates;

}
