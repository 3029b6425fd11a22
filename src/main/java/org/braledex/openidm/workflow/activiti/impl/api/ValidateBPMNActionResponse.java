/*
 * Result of BPMN validation: valid tells whether the XML passed, and message holds the validation
 * error text, or null when it is valid.
 */
package org.braledex.openidm.workflow.activiti.impl.api;

import javax.validation.constraints.NotNull;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

@Title("Validate BPMN Response")
public class ValidateBPMNActionResponse {

    @NotNull
    /** Is Valid */
    @Description("Valid when `true`")
    public boolean valid;

    /** Is Valid  message or null if valid */
    @Description("Validation error message or `null`")
    public String message;

}
