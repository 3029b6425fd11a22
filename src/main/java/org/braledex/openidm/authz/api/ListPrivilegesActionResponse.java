package org.braledex.openidm.authz.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * One privilege of the caller, as the {@code listPrivileges} action lists it (API description bean).
 */
@Title("Privilege")
public class ListPrivilegesActionResponse {

    @Description("The path the privilege covers, such as managed/user")
    public String privilegePath;

    @Description("The title of the resource's schema")
    public String title;

    @Description("The icon of the resource's schema")
    public String icon;

    @JsonProperty("mat-icon")
    @Description("The material icon of the resource's schema")
    public String matIcon;
}
