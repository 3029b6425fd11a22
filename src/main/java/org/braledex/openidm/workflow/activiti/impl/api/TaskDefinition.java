/*
 * Describes a task definition for the workflow API schema. The Title and Description annotations
 * document each field, and Jackson writes id under the key _id, marked read-only and non-null.
 * Most task attributes are held as Expression values, and candidate users and groups are arrays of
 * them.
 */
package org.braledex.openidm.workflow.activiti.impl.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.ReadOnly;
import org.braledex.api.annotations.Title;

@Title("Task Definition")
public class TaskDefinition {

    /** Flowable DB Id */
    @JsonProperty(value = "_id")
    @ReadOnly
    @NotNull
    @Description("ID")
    public String id;

    /** Assignee */
    @Description("Assignee")
    public Expression assignee;

    /** Category Expression */
    @Description("Category")
    public Expression categoryExpression;

    /** Description Expression */
    @Description("Description")
    public Expression descriptionExpression;

    /** Due Date */
    @Description("Due Date")
    public Expression dueDate;

    /** Form Properties */
    @Description("Form Properties")
    public FormProperties formProperties;

    /** Name */
    @Description("Name")
    public Expression name;

    /** Owner Expression */
    @Description("Owner")
    public Expression ownerExpression;

    /** Priority */
    @Description("Priority")
    public Expression priority;

    /** Task Candidate Groups */
    @Description("Task Candidate Groups")
    public Expression[] taskCandidateGroup;

    /** Task Candidate Users */
    @Description("Task Candidate Users")
    public Expression[] taskCandidateUser;

    /**
     * Unlike the fields above, the form resource key and the form generation template are plain
     * strings.
     */
    @Description("Form resource key")
    public String formResourceKey;

    @Description("Form template")
    public String formGenerationTemplate;

}
