/*
 * Describes the body returned by a scheduler action that reports only whether it succeeded.
 */
package org.braledex.openidm.scheduler.api;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * Success Response (API description bean).
 */
@Title("Success Response")
public class SuccessResponse {

    @Description("True when the action succeeded")
    public boolean success;
}
