package org.braledex.openidm.info.api;

import java.util.Map;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.ReadOnly;
import org.braledex.api.annotations.Title;

/**
 * The authentication and authorization details of the caller (API description bean).
 */
@Title("Login Information")
public class LoginInfoResource {

    /**
     * These field names match the content that LoginProvider returns, so the described schema
     * matches the reply.
     */
    @Description("The id the caller authenticated as")
    @ReadOnly
    public String authenticationId;

    @Description("The caller's authorization: id, component and roles")
    @ReadOnly
    public Map<String, Object> authorization;
}
