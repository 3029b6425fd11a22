/*
 * Describes the answer to a cron validation request: one flag that is true when the expression is
 * valid Quartz cron.
 */
package org.braledex.openidm.scheduler.api;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * Validate Cron Expression Response (API description bean).
 */
@Title("Validate Cron Expression Response")
public class ValidateQuartzCronExpressionResponse {

    @Description("True when the cron expression is valid")
    public boolean valid;
}
