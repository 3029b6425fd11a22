/*
 * Defines the JSON shape returned by the login count read and increment action, with _id and _rev
 * naming the id and revision fields.
 */
package org.braledex.openidm.profile.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * Representation for Profile LoginCount resource from swagger.
 *
 */
@Title("Login Count")
public class LoginCountResource {
    @NotNull
    @Description("The full resource path of the object in question")
    @JsonProperty("_id")
    public String id;

    @NotNull
    @Description("The revision of the object in question")
    @JsonProperty("_rev")
    public String revision;

    @NotNull
    @Description("The login count of the object in question")
    public int loginCount;
}
