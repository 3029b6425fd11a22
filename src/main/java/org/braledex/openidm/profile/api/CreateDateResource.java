/*
 * Defines the JSON shape of the create date response for the API descriptor: id and revision
 * serialize as _id and _rev, and all three fields are marked required.
 */
package org.braledex.openidm.profile.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * Representation for Profile CreateDate resource from swagger.
 *
 */
@Title("Create Date")
public class CreateDateResource {
    @NotNull
    @Description("The full resource path of the object in question")
    @JsonProperty("_id")
    public String id;

    @NotNull
    @Description("The revision of the object in question")
    @JsonProperty("_rev")
    public String revision;

    /**
     * A plain string, so the schema gives no date format.
     */
    @NotNull
    @Description("The create date of the object in question")
    public String createDate;
}
