package org.braledex.openidm.info.api;

import java.util.Map;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.ReadOnly;
import org.braledex.api.annotations.Title;

/**
 * The configuration of the user interface (API description bean).
 */
@Title("UI Configuration")
public class UiConfigInfoResource {

    /**
     * The whole UI configuration object is held as one map, with no fixed keys described.
     */
    @Description("The UI configuration, with the language taken from the request")
    @ReadOnly
    public Map<String, Object> configuration;
}
