package org.braledex.openidm.workflow.activiti.impl.api;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.ReadOnly;
import org.braledex.api.annotations.Title;

/**
 * Result of the deploy and list_deployments actions of a model.
 */
@Title("Deploy Response")
public class DeployActionResponse {

    /** Process Definition IDs */
    @ReadOnly
    @Description("Process Definition IDs")
    public String[] processDefinitionIDs;

}
