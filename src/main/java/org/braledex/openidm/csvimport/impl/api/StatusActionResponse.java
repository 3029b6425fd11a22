package org.braledex.openidm.csvimport.impl.api;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * The answer of the {@code cleanup} and {@code cancel} actions of an import (API description bean).
 */
@Title("CSV Import Action Status")
public class StatusActionResponse {

    /**
     * Reports only that the action started, not that it finished.
     */
    @Description("OK once the action is under way")
    public String status;
}
