/*
 * Response body for the isEnabled action, carrying a single boolean flag described in the API
 * schema.
 */
package org.braledex.openidm.consent.impl.api;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

@Title("isEnabled Action Response")
public class IsEnabledActionResponse {
    @Description("Always true")
    public boolean enabled;
}
