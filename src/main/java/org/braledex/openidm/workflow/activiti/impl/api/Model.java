package org.braledex.openidm.workflow.activiti.impl.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import javax.validation.constraints.NotNull;

import org.braledex.api.annotations.Default;
import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.ReadOnly;
import org.braledex.api.annotations.Title;

/**
 * Shape of a workflow model: a BPMN 2.0 XML document with its name and metadata, and optional extra
 * resources deployed beside it.
 */
@Title("Model")
public class Model {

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

    /** Name */
    @NotNull
    @Description("Name")
    public String name;

    /** Key */
    @Description("Key")
    public String key;

    /** Category */
    @Description("Category")
    public String category;

    /** Create Time */
    @ReadOnly
    @Description("Create time")
    public String createTime;

    /** Last Update Time */
    @ReadOnly
    @Description("Last update time")
    public String lastUpdateTime;

    /** Version */
    @Default("1")
    @Description("Version (greater than zero)")
    public int version;

    /** Meta Info */
    @Description("Meta information")
    public String metaInfo;

    /** BPMN 2.0 XML */
    @Description("BPMN 2.0 XML; a template is generated on create when omitted")
    public String bpmnXML;

    /** Resource Map */
    @Description("Extra resources deployed with the model: resource names and their string contents")
    public Map<String, String> resourceMap;

}
