/*
 * Declares the shape of a JSON schema document with one public field per schema member, and
 * SchemaServiceApiDescriptionV1 uses it as the resource schema of each schema read path. The
 * Description, Title and NotNull annotations on each field carry the text and constraints of that
 * described schema.
 */
package org.braledex.openidm.schema.impl.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.braledex.api.annotations.AdditionalProperties;
import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * Auto generate JSON Schema Bean to represent the JSON schema
 * Used as the Schema object fetched by the Schema resource
 */
@Title("JSON Schema Definition")
public class SchemaBean {

    @Description("The id of the JSON schema")
    @NotNull
    public String id;

    @Description("The title of the JSON schema")
    @NotNull
    public String title;

    @Description("Specifies whether the JSON schema is viewable")
    @NotNull
    public boolean viewable;

    @Description("The type of the JSON schema")
    @NotNull
    public String type;

    /**
     * Jackson maps this field to the JSON key "$schema" instead of the field name "schema".
     */
    @NotNull
    @JsonProperty("$schema")
    @Description("Used to specify that JSON fragment is piece of JSON schema")
    public String schema;

    @Description("The properties defined in the JSON schema")
    @NotNull
    public List<SchemaPropertyObject> properties;

    @Description("Specifies the order of the properties defined in the JSON schema")
    @NotNull
    public List<String> order;

    @Description("Specifies the required properties")
    @NotNull
    public List<String> required;

    @Description("Specifies the resource path described by this schema")
    @NotNull
    public String resourceCollection;

    /**
     * Declares no fields, so each entry in properties is described only by its title and the
     * AdditionalProperties marker with Object.class as the value type.
     */
    @AdditionalProperties(Object.class)
    @Title("The JSON schema property and its associated information")
    class SchemaPropertyObject {

    }
}
