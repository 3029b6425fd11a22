package org.braledex.openidm.info.api;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.ReadOnly;
import org.braledex.api.annotations.Title;

/**
 * The server's state, as answered to a ping (API description bean).
 */
@Title("Ping Information")
public class PingInfoResource {

    /**
     * These field names match the keys of HealthInfo.getHealthInfo. The state is one of the four
     * HealthService.State names.
     */
    @Description("The server's state, for example ACTIVE_READY")
    @ReadOnly
    public String state;

    @Description("A short description of the state")
    @ReadOnly
    public String shortDesc;
}
