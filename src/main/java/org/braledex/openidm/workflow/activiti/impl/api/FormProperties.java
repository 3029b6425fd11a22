package org.braledex.openidm.workflow.activiti.impl.api;

import java.util.Map;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * The form of a task definition: its form key and its properties.
 */
@Title("Form Properties")
public class FormProperties {

    /** Form Key */
    @Description("Form key")
    public String formKey;

    /** Form Property Handlers */
    @Description("Form properties (name/value pairs)")
    public Map<String, String>[] formPropertyHandlers;

}
