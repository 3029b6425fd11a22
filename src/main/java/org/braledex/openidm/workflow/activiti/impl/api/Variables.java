/*
 * Holds workflow variables as a map from name to value, accepting extra properties of any type.
 */
package org.braledex.openidm.workflow.activiti.impl.api;

import java.util.HashMap;

import org.braledex.api.annotations.AdditionalProperties;
import org.braledex.api.annotations.Title;

/**
 * Workflow variables: names and their values.
 */
@Title("Variables")
@AdditionalProperties(Object.class)
public class Variables extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

}
