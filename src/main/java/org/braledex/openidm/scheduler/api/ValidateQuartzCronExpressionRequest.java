/*
 * Describes the body of the action that checks a Quartz cron expression; it holds only that
 * expression.
 */
package org.braledex.openidm.scheduler.api;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * Validate Cron Expression Request (API description bean).
 */
@Title("Validate Cron Expression Request")
public class ValidateQuartzCronExpressionRequest {

    @Description("The Quartz cron expression to validate")
    public String cronExpression;
}
