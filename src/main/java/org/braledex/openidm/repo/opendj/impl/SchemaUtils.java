package org.braledex.openidm.repo.opendj.impl;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * What the schema handler reads from a relationship definition that {@code repo/schema} receives
 * ({@code originResourceCollection}, {@code name}, {@code type}, {@code resourceCollection},
 * {@code reverseRelationship}, {@code reversePropertyName}, {@code reversePropertyType}; a type {@code array} makes
 * a side multi-valued) and the repository configuration it writes for it.
 */
final class SchemaUtils {

    /**
     * The places in the repository configuration where the mappings of generic and of explicit
     * object types are kept.
     */
    static final JsonPointer GENERIC_MAPPING_PTR = new JsonPointer("/resourceMapping/genericMapping");
    static final JsonPointer EXPLICIT_MAPPING_PTR = new JsonPointer("/resourceMapping/explicitMapping");

    /** The directory attributes set aside for the references that schema changes add, per object type. */
    static final JsonValue CUSTOM_LDAP_ATTRIBUTE_NAMES = json(array("customReference1", "customReference2",
            "customReference3", "customReference4", "customReference5"));

    /**
     * Only this exact lowercase type makes a side multi-valued; any other type, or a missing one,
     * is single-valued.
     */
    private static final String ARRAY = "array";

    private SchemaUtils() {
    }

    static String getName(JsonValue relationship) {
        return relationship.get("name").asString();
    }

    static String getOriginResourceCollection(JsonValue relationship) {
        return relationship.get("originResourceCollection").asString();
    }

    static String getResourceCollection(JsonValue relationship) {
        return relationship.get("resourceCollection").asString();
    }

    static String getReversePropertyName(JsonValue relationship) {
        return relationship.get("reversePropertyName").asString();
    }

    static boolean isPropertyMultiValued(JsonValue relationship) {
        // The constant is the receiver so that a missing type, read as null, gives false instead
        // of throwing.
        return ARRAY.equals(relationship.get("type").asString());
    }

    static boolean isReversePropertyMultiValued(JsonValue relationship) {
        return ARRAY.equals(relationship.get("reversePropertyType").asString());
    }

    /**
     * A definition without the flag is not a reverse relationship.
     */
    static boolean isReverseRelationship(JsonValue relationship) {
        return relationship.get("reverseRelationship").defaultTo(false).asBoolean();
    }

    static ResourcePath objectPropertyPath(String resourceCollection, String propertyName) {
        return ResourcePath.resourcePath(resourceCollection).child(propertyName);
    }

    /**
     * The two sides match only when both are lists or both are single values.
     */
    static boolean referenceCardinalitiesMatch(boolean isMultiValued, boolean isReverseMultiValued) {
        return isMultiValued == isReverseMultiValued;
    }

    /**
     * Returns the configuration of a reference property.
     *
     * @param resourceCollection the collection referred to
     * @param ldapAttribute the attribute that stores the references
     * @param isMultiValued whether the property is a list
     * @return the property's configuration
     */
    static JsonValue buildReferenceConfig(String resourceCollection, String ldapAttribute, boolean isMultiValued) {
        // The type is what marks the property as a reference.
        return json(object(field("type", ReferenceProperty.REFERENCE), field("ldapAttribute", ldapAttribute),
                field("resourceCollection", resourceCollection), field("isMultiValued", isMultiValued)));
    }

    /**
     * Returns the configuration of a reverse reference property.
     *
     * @param resourceCollection the collection whose objects store the references
     * @param reversePropertyName their property that stores them
     * @param isMultiValued whether the property is a list
     * @return the property's configuration
     */
    static JsonValue buildReverseReferenceConfig(String resourceCollection, String reversePropertyName,
            boolean isMultiValued) {
        return json(object(field("type", ReferenceProperty.REVERSE_REFERENCE),
                field("resourceCollection", resourceCollection), field("propertyName", reversePropertyName),
                field("isMultiValued", isMultiValued)));
    }

    /**
     * Creates in the directory the organizational unit that will hold a new object type's entries, unless it is
     * there.
     *
     * @param context the context of the request
     * @param rest2LdapHandler the directory
     * @param ou the unit's name
     * @return the unit
     */
    static Promise<ResourceResponse, ResourceException> generateBaseOuIfNotFound(Context context,
            RequestHandler rest2LdapHandler, String ou) {
        // Reads first and creates only on NotFound; any other failure of the read is passed on
        // unchanged, and nothing is created.
        return rest2LdapHandler.handleRead(context, Requests.newReadRequest(ResourcePath.empty(), ou))
                .thenCatchAsync(e -> e instanceof NotFoundException
                        ? rest2LdapHandler.handleCreate(context, Requests.newCreateRequest(ResourcePath.empty(), ou,
                                json(object(field("ou", ou)))))
                        : e.asPromise());
    }

    static JsonValue buildNewGenericObjectMapping(String ou, String dnTemplate) {
        // For ou "roles" and dnTemplate "o=idm" the template becomes "ou=roles,o=idm"; the new
        // type starts with no properties.
        return json(object(field("dnTemplate", "ou=" + ou + "," + dnTemplate), field("properties", object())));
    }

    static JsonValue buildNewGenericObjectMappingWithProperty(String name, JsonValue referenceConfig, String ou,
            String dnTemplate) {
        final JsonValue mapping = buildNewGenericObjectMapping(ou, dnTemplate);
        // The fresh mapping is given its one reference property under the property's name.
        mapping.get("properties").put(name, referenceConfig.getObject());
        return mapping;
    }
}
