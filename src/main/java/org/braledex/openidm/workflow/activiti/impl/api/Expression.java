package org.braledex.openidm.workflow.activiti.impl.api;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * An expression of a task definition, evaluated for each task instance.
 */
@Title("Expression")
public class Expression {

    /** Expression Text */
    @Description("Expression text")
    public String expressionText;

}
