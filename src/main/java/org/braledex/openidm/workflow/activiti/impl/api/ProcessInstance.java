package org.braledex.openidm.workflow.activiti.impl.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import javax.validation.constraints.NotNull;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.ReadOnly;
import org.braledex.api.annotations.Title;

/**
 * Public-field shape of a process instance for the API description; fields are read straight from
 * the object, so renaming one changes the JSON key and the published schema. The id and rev fields
 * map to the reserved "_id" and "_rev" keys and are marked read-only, so clients cannot set them
 * on input. Boxed Long and Date fields may be null while a process is still running, whereas the
 * primitive int and boolean fields always serialize, defaulting to 0 and false.
 */
@Title("Process Instance")
public class ProcessInstance {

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

    /** User provided unique reference to a ProcessInstance. */
    @Description("User provided unique reference")
    public String businessKey;

    /** Callback id for the process instance. */
    @Description("Callback ID")
    public String callbackId;

    /** Callback type for the process instance. */
    @Description("Callback type")
    public String callbackType;

    /** Delete reason */
    @Description("Delete reason")
    public String deleteReason;

    /** Was deleted during transaction in the current command context. */
    @Description("Deleted when `true`")
    public boolean deleted;

    /** The deployment id of the process definition. */
    @Description("Deployment ID")
    public String deploymentId;

    /** Description */
    @Description("Description")
    public String description;

    /** Base64 encoded PNG diagram of the process definition. */
    @Description("Base64 encoded PNG diagram, when graphical notation defined")
    public String diagram;

    /** Duration in milliseconds. */
    @Description("Duration in milliseconds")
    public Long durationInMillis;

    /** The activity id where this process instance ended. */
    @Description("Activity ID at end time")
    public String endActivityId;

    /** Time when process instance was ended. */
    @Description("Activity end time")
    public Date endTime;

    /** ID prefix */
    @Description("ID prefix")
    public String idPrefix;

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

    /** The process definition id. */
    @Description("Process Definition ID")
    public String processDefinitionId;

    /** The process definition key. */
    @Description("Process Definition Key")
    public String processDefinitionKey;

    /** The process definition name. */
    @Description("Process Definition Name")
    public String processDefinitionName;

    /** The process definition version. */
    @Description("Process Definition Version")
    public int processDefinitionVersion;

    /** Process Instance ID */
    @Description("Process Instance ID")
    public String processInstanceId;

    /** Process variables. */
    @Description("Process variables")
    public Variables processVariables;

    /** Query variables. */
    @Description("Query variables")
    public Variables queryVariables;

    /** Id of the case instance, if created a case task. */
    @Description("Case instance ID, if created a case task")
    public String referenceId;

    /** Type of the case instance, if created a case task. */
    @Description("Case instance type, if created a case task")
    public String referenceType;

    /** Next revision */
    @Description("Next revision")
    public int revisionNext;

    /** The activity id at process instance start time. */
    @Description("Activity ID at start time")
    public String startActivityId;

    /** Time when the process instance was started. */
    @Description("Activity start time")
    public Date startTime;

    /** The user id of the user that started the process instance. */
    @Description("User who started Activity")
    public String startUserId;

    /** The super process instance id. */
    @Description("Super process instance ID")
    public String superProcessInstanceId;

    /** Tenant ID */
    @Description("Tenant ID")
    public String tenantId;

    /** Was updated during transaction in the current command context. */
    @Description("Updated when `true`")
    public boolean updated;

    /** IDM Openidm Object ID */
    @Description("IDM managed object ID")
    public String openidmObjectId;

    /** Process definition resource name */
    @Description("Process Definition Resource Name")
    public String processDefinitionResourceName;

    /** Task Instances */
    @Description("Task Instances")
    public TaskInstance[] tasks;

}
