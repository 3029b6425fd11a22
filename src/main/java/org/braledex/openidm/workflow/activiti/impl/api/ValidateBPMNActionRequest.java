/*
 * Request body for BPMN validation, carrying the BPMN 2.0 XML document as one required string.
 */
package org.braledex.openidm.workflow.activiti.impl.api;

import javax.validation.constraints.NotNull;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

@Title("Validate BPMN Request")
public class ValidateBPMNActionRequest {

    @NotNull
    /** BPMN 2.0 XML */
    @Description("BPMN 2.0 XML")
    public String bpmnXML;

}
