/*
 * Shape of a file in the API, used as the subresource schema; the id serializes as "_id", and both
 * getters are marked not null with descriptions for the generated schema.
 */
package org.braledex.openidm.file.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * Representation of a file in the API.
 */
@Title("File Object")
public class FileResource {

    @JsonProperty("_id")
    private String id;

    private String content;

    @NotNull
    @Description("File name")
    public String getId() {
        return id;
    }

    @NotNull
    @Description("File content as a Base 64 URL encoded String")
    public String getContent() {
        return content;
    }
}
