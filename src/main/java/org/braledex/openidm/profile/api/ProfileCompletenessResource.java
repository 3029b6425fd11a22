/*
 * Defines the JSON shape of the profile completeness response: id and revision serialize as _id
 * and _rev, and all three fields are marked required.
 */
package org.braledex.openidm.profile.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * Representation for Profile Completeness resource from swagger.
 *
 */
@Title("Profile Completeness")
public class ProfileCompletenessResource {
    @NotNull
    @Description("The full resource path of the object in question")
    @JsonProperty("_id")
    public String id;

    @NotNull
    @Description("The revision of the object in question")
    @JsonProperty("_rev")
    public String revision;

    /**
     * A float score; the schema gives it no range or unit.
     */
    @NotNull
    @Description("The profile completeness score of the object in question")
    public float completeness;
}
