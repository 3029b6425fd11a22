/*
 * Describes one property definition of an object schema, and SchemaServiceApiDescriptionV2 uses it
 * as the resource schema of each properties path under schemas whose resource path starts with
 * "managed". That path supports read, create, delete and update. Top-level fields hold display and
 * notification flags. Nested inner classes model the relationship parts: properties leads to
 * SchemaPropertyObject with its _ref and _refProperties entries, and resourceCollection leads to
 * ResourceCollectionObject, which holds a QueryObject and an optional ReversePropertyObject. The
 * inner classes are non-static and declare no methods, only annotated fields.
 */
package org.braledex.openidm.schema.impl.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.List;

import javax.validation.constraints.NotNull;

import org.braledex.api.annotations.AdditionalProperties;
import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

public class SchemaPropertyBean {

    @Description("Specifies a brief description of the property.")
    public String description;

    @Description("A human-readable string, used to display the property in the UI.")
    public String title;

    @Description("Specifies whether this property is viewable in the object\u2019s profile in the UI.")
    public boolean viewable;

    @Description("Specifies whether the relationship property is editable by the user.")
    public boolean userEditable;

    @Description("Specifies whether the property will be returned in the results of a query on an object of this type"
            + "if it is not explicitly requested")
    public boolean returnByDefault;

    @Description("Designed to help end users understand the sensitivity of a property such as a telephone number.")
    public String usageDescription;

    @Description("Designed to highlight personally identifying information.")
    public boolean isPersonal;

    /**
     * A free-form string covering both type and cardinality; nothing in this class restricts its
     * values.
     */
    @Description("Specifies the type and cardinality this relationship is.")
    @NotNull
    public String type;

    @Description("Specifies whether the relationship should be validated.")
    public boolean validate;

    @Description("Specifies if the origin object should be notified when there is a relationship change.")
    public boolean notifySelf;

    /**
     * Pairs with notifySelf: that flag covers the origin object, and this one covers the
     * referenced object.
     */
    @Description("Specifies if the referenced object should be notified when there is a relationship change.")
    public boolean notify;

    @Description("Controls the propagation of notifications out of an object when one of its properties changes or"
            + "when that object receives a notification through one of these fields.")
    public List<String> notifyRelationships;

    @Description("Specifies whether this is a bidirectional relationship.")
    @NotNull
    public boolean reverseRelationship;

    @Description("The corresponding property name, in the case of a bidirectional relationship.")
    @NotNull
    public String reversePropertyName;

    /**
     * A single object rather than a list, unlike resourceCollection below; it carries the _ref and
     * _refProperties definitions.
     */
    @Description("The properties defined in the JSON schema.")
    @NotNull
    public SchemaPropertyObject properties;

    /**
     * Each element describes one collection the relationship may point to, with its own query and
     * optional reverse-property details.
     */
    @Description("The collection of resources (objects) on which this relationship is based.")
    @NotNull
    public List<ResourceCollectionObject> resourceCollection;

    @AdditionalProperties(Object.class)
    @Title("The properties of this JSON schema object")
    class SchemaPropertyObject {

        /**
         * JsonProperty gives this field the JSON key "_ref", while the Java field name stays ref.
         */
        @NotNull
        @Description("Specifies how the relationship between two managed objects is referenced.")
        @JsonProperty("_ref")
        public RefObject ref;

        /**
         * Serialized as "_refProperties"; its type leads down through NestedRefProperties to
         * NestedRefId.
         */
        @NotNull
        @Description("Any required properties from the relationship that should be included in the managed object.")
        @JsonProperty("_refProperties")
        public RefPropertiesObject refProperties;

    }

    @AdditionalProperties(Object.class)
    @Title("The JSON schema reference object and its associated information")
    class RefObject {

        /**
         * Only description and type are declared here; any other keys fall under the
         * AdditionalProperties marker on the class.
         */
        @NotNull
        public String description;

        @NotNull
        public String type;

    }

    @AdditionalProperties(Object.class)
    @Title("The JSON schema reference object properties")
    class RefPropertiesObject {

        @NotNull
        public String type;

        @Description("Supports metadata within the relationship.")
        @NotNull
        public String description;

        @Description("A human-readable string, used to display the property in the UI.")
        @NotNull
        public  String title;

        /**
         * Typed NestedRefProperties, whose single id field is a NestedRefId.
         */
        @NotNull
        public NestedRefProperties properties;

    }

    @AdditionalProperties(Object.class)
    class NestedRefProperties {

        /**
         * JsonPropertyDescription supplies "_id" as description text only, so Jackson still takes
         * the JSON key from the field name id.
         */
        @NotNull
        @JsonPropertyDescription("_id")
        public NestedRefId id;
    }

    @AdditionalProperties(Object.class)
    @Title("A unique ID.")
    class NestedRefId {

        @NotNull
        @Description("_refProperties object ID")
        public String description;

        @NotNull
        public String type;
    }

    /**
     * Referenced only from ResourceCollectionObject.reverseProperty, so a reverse property is
     * described once per target collection rather than at the top level.
     */
    @AdditionalProperties(Object.class)
    @Title("Details a reverse property which points back to this origin property")
    class ReversePropertyObject {

        @Description("Specifies the name of the reverse property.")
        @NotNull
        public String name;

        @Description("Specifies the relationship type, or cardinality, of the reverse property.")
        @NotNull
        public String type;

        @Description("Specifies the notify field for the reverse property.")
        @NotNull
        public boolean notify;

        @Description("Specifies the validate field for the reverse property.")
        @NotNull
        public boolean validate;

        @Title("Contains a list of fields the reverse property has marked viewable")
        @NotNull
        public List<String> fields;

        @Description("Specifies the filter string the reverse property uses in it's queries.")
        @NotNull
        public String queryFilter;

    }

    @AdditionalProperties(Object.class)
    @Title("Details a Resource Collection this property maps to")
    class ResourceCollectionObject {

        @Description("Specifies the path this resource collection maps to.")
        @NotNull
        public String path;

        /**
         * Carries no NotNull constraint, unlike path, label and query in this class.
         */
        @Description("Specifies the field used to determine whether a conditional relationship is granted.")
        public String conditionalAssociationField;

        @Description("Specifies the label given to this resource collection.")
        @NotNull
        public String label;

        @Description("Specifies query parameters for this resource collection.")
        @NotNull
        public QueryObject query;

        @Description("The JSON details of the reverse relationship, if present, or null.")
        public ReversePropertyObject reverseProperty;

        @Description("Specifies if the resource should be notified when there is a relationship change.")
        public boolean notify;

    }

    /**
     * Pairs a filter with a viewable-field list for querying the target collection;
     * ReversePropertyObject declares the same two fields.
     */
    @AdditionalProperties(Object.class)
    @Title("Query Object")
    class QueryObject {

        @Description("Specifies the filter for this query.")
        @NotNull
        public String queryFilter;

        @Description("Specifies the viewable fields for this query.")
        @NotNull
        public List<String> fields;

    }

}
