package org.braledex.openidm.workflow.activiti.impl.api;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * The users and groups who may claim a task.
 */
@Title("Candidates")
public class Candidates {

    /** Candidate Users */
    @Description("Candidate users")
    public String[] candidateUsers;

    /** Candidate Groups */
    @Description("Candidate groups")
    public String[] candidateGroups;

}
