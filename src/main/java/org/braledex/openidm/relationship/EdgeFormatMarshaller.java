/*
 * Translates relationship edges between two forms. The managed form, which a client sees, has a
 * _ref to the other resource and _properties holding _id and _rev. The repository form names a
 * first and a second endpoint, each by collection, id and property name. For bidirectional fields,
 * convertToRepoFormat orders the two sides by comparing property name plus path strings, so either
 * side produces the same record; otherwise the managed object is always first.
 * convertToManagedFormat reverses this: it picks as _ref whichever endpoint is not the viewing
 * object and deletes the repository fields. formatResponse wraps that conversion for resource
 * responses.
 */
package org.braledex.openidm.relationship;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.JsonValueFunctions.resourcePath;
import static org.braledex.json.resource.Responses.newResourceResponse;
import static org.braledex.openidm.relationship.EdgeInternals.getFullVertexPath;
import static org.braledex.openidm.relationship.EdgeInternals.getResourceContainer;
import static org.braledex.openidm.relationship.EdgeInternals.getResourceId;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.context.OriginResourceContext;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.util.RelationshipUtil;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;

/**
 * Marshals between repo-format and managed-format edges.
 */
class EdgeFormatMarshaller {
    /**
     * Schema of the relationship field being marshalled. Its name, its reverse property name and
     * hasReverseRelationship decide how the endpoints are laid out.
     */
    private final SchemaField edgeContainerSchema;

    EdgeFormatMarshaller(SchemaField edgeContainerSchema) {
        this.edgeContainerSchema = edgeContainerSchema;
    }

    /**
     * Takes the edge in managed form and the path of the object that owns the field, and returns
     * the repository record. _id and _rev are moved out of the properties object to the top level
     * of the result, and the remaining properties are stored under properties.
     */
    JsonValue convertToRepoFormat(ResourcePath managedObjectPath, JsonValue edgeState) {
        JsonValue localEdgeState = edgeState.copy();
        JsonValue properties = localEdgeState.get(RelationshipUtil.FIELD_PROPERTIES);

        String revision = null;
        String id = null;

        if (properties != null) {
            id = properties.get("_id").asString();
            revision = properties.get("_rev").asString();

            properties.remove("_id");
            properties.remove("_rev");
        }

        // The reference is read from the original edgeState. This referenced endpoint is the one
        // called secondResourcePath in all three layouts below.
        final ResourcePath secondResourcePath = edgeState.get(EdgeInternals.FIELD_REFERENCE).as(resourcePath());

        final String resourcePropertyName = edgeContainerSchema.getName();

        if (edgeContainerSchema.hasReverseRelationship()) {
            // Example: field manager on managed/user/a refers to managed/user/b, with reverse
            // property reports. The code compares managermanaged/user/a with
            // reportsmanaged/user/b; m sorts before r, so user a is first. Saving the same edge
            // from user b compares reportsmanaged/user/b with managermanaged/user/a, which is
            // greater, so the else layout again puts user a first, with property manager.
            String reversePropertyName = edgeContainerSchema.getReversePropertyName();

            // Sort the property names of this edge's endpoints. This sorted result allows us to build a non-
            // ambiguous name for this relationship, that can be referenced to / or from, from either side
            if ((resourcePropertyName + managedObjectPath.toString())
                    .compareTo(reversePropertyName + localEdgeState.get(EdgeInternals.FIELD_REFERENCE).asString()) < 0) {

                JsonValue repoEdgeState = json(object(
                        field("firstResourceCollection", getResourceContainer(managedObjectPath).toString()),
                        field("firstResourceId", getResourceId(managedObjectPath)),
                        field("firstPropertyName", resourcePropertyName),
                        field("secondResourceCollection", getResourceContainer(secondResourcePath).toString()),
                        field("secondResourceId", getResourceId(secondResourcePath)),
                        field("secondPropertyName", reversePropertyName),
                        field("properties", (properties == null) ? null : properties.asMap())
                ));

                return addIdAndRevToRepoFormat(repoEdgeState, id, revision);
            }

            // Reached when the owning side sorts after the referenced side. The referenced
            // resource and the reverse property name fill the first slots.
            JsonValue repoEdgeState = json(object(
                    field("firstResourceCollection", getResourceContainer(secondResourcePath).toString()),
                    field("firstResourceId", getResourceId(secondResourcePath)),
                    field("firstPropertyName", reversePropertyName),
                    field("secondResourceCollection", getResourceContainer(managedObjectPath).toString()),
                    field("secondResourceId", getResourceId(managedObjectPath)),
                    field("secondPropertyName", resourcePropertyName),
                    field("properties", (properties == null) ? null : properties.asMap())
            ));

            return addIdAndRevToRepoFormat(repoEdgeState, id, revision);
        }

        // This relationship has no reverse relationship. In this case the managed object is always the first
        // resource.
        JsonValue repoEdgeState = json(object(
                field("firstResourceCollection", getResourceContainer(managedObjectPath).toString()),
                field("firstResourceId", getResourceId(managedObjectPath)),
                field("firstPropertyName", resourcePropertyName),
                field("secondResourceCollection", getResourceContainer(secondResourcePath).toString()),
                field("secondResourceId", getResourceId(secondResourcePath)),
                field("secondPropertyName", null),
                field("properties", (properties == null) ? null : properties.asMap())
        ));

        return addIdAndRevToRepoFormat(repoEdgeState, id, revision);
    }

    /**
     * A null id or revision is left out rather than written as null, so an edge without _id
     * produces a record with no _id field.
     */
    private JsonValue addIdAndRevToRepoFormat(JsonValue repoFormattedEdge, String id, String rev) {
        if (id != null) {
            repoFormattedEdge.put("_id", id);
        }

        if (rev != null) {
            repoFormattedEdge.put("_rev", rev);
        }

        return repoFormattedEdge;
    }

    /**
     * Adapts formatResponse for use in promise chains. The formatting itself is synchronous.
     */
    AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> formatResponseFunction(Context context,
            ResourcePath managedObjectPath) {
        return resourceResponse -> formatResponse(context, managedObjectPath, resourceResponse).asPromise();
    }

    /**
     * The response keeps the repository id and revision, and the same values are also copied into
     * the _properties of the managed content. The schema's hasReverseRelationship is passed as the
     * reverse flag.
     */
    ResourceResponse formatResponse(Context context,
            ResourcePath managedObjectPath,
            ResourceResponse repoRelationshipResource) {
        JsonValue edgeStateManagedFormat = convertToManagedFormat(context,
                repoRelationshipResource.getContent(),
                repoRelationshipResource.getId(),
                repoRelationshipResource.getRevision(),
                managedObjectPath,
                edgeContainerSchema.hasReverseRelationship());

        return newResourceResponse(repoRelationshipResource.getId(),
                repoRelationshipResource.getRevision(),
                edgeStateManagedFormat);
    }
    /**
     * Starts from a copy of the repository record and adds _ref, _refResourceCollection,
     * _refResourceId and _properties. It then removes the properties field and every first and
     * second field, which leaves the managed form.
     */
    JsonValue convertToManagedFormat(Context context,
            JsonValue repoFormattedEdgeState,
            String edgeId,
            String edgeRev,
            ResourcePath managedObjectPath,
            boolean isReverseRelationship) {
        JsonValue formatted = repoFormattedEdgeState.copy();

        // Insertion order is kept, so the stored properties come first and _id and _rev follow
        // them.
        Map<String, Object> properties = new LinkedHashMap<>();
        Map<String, Object> repoProperties = formatted.get("properties").asMap();
        final ResourcePath ref = refFromRepoFormattedEdgeState(formatted, managedObjectPath, isReverseRelationship);

        if (repoProperties != null) {
            properties.putAll(repoProperties);
        }
        // These are written after putAll, so the edge id and revision override any stored
        // properties with the same names.
        properties.put("_id", edgeId);
        properties.put("_rev", edgeRev);
        formatted.put(SchemaField.FIELD_REFERENCE, ref.toString());
        formatted.put("_refResourceCollection", getResourceContainer(ref).toString());
        formatted.put("_refResourceId", getResourceId(ref));
        formatted.put(RelationshipUtil.FIELD_PROPERTIES, properties);

        // _refResourceRev is carried over only when the record has one.
        if (repoFormattedEdgeState.get("_refResourceRev").isNotNull()) {
            formatted.put("_refResourceRev", repoFormattedEdgeState.get("_refResourceRev").asString());
        }

        // Reads the unmodified input record, so it still sees the first and second fields that are
        // removed from the copy below.
        setRefResourceField(context, managedObjectPath, repoFormattedEdgeState, formatted, isReverseRelationship);

        // Remove all of these repo related fields.
        formatted.remove("properties");
        formatted.remove("firstResourceCollection");
        formatted.remove("firstResourceId");
        formatted.remove("firstPropertyName");
        formatted.remove("secondResourceCollection");
        formatted.remove("secondResourceId");
        formatted.remove("secondPropertyName");

        return formatted;
    }

    /* Determines what the refResourceField should be set to for the repo formatted representation of the related
        resource.  The logic is to always set it when it was requested as a field. When the relationship is
        bidirectional:
            - When looking at a resource from the FIRST side of the relationship, the refResourceField will be set to
            the repo.secondPropertyName value
            - When looking at a resource from the SECOND side of the relationship, the refResourceField will be set to
            the repo.firstPropertyName value
        When the relationship is not bidirectional, the refResourceField will be set to null. */
    private void setRefResourceField(Context context, ResourcePath managedObjectPath, JsonValue repoFormattedEdgeState,
                                     JsonValue formattedEdgeState, boolean isReverseRelationship) {
        // Does nothing when the context holds no OriginResourceContext, or when the request did
        // not ask for the reference resource field.
        final Optional<OriginResourceContext> maybeOriginResourceContext = context.as(OriginResourceContext.class);
        maybeOriginResourceContext.ifPresent(originResourceContext -> {
            if (originResourceContext.getRequestFields().contains(RelationshipUtil.REFERENCE_RESOURCE_FIELD_PTR)) {
                if (!isReverseRelationship) {
                    formattedEdgeState.put("_refResourceField", null);
                } else {
                    // If the first collection is missing, the else branch runs and
                    // firstPropertyName is used. required() makes a missing property name fail
                    // instead of writing null.
                    if (repoFormattedEdgeState.get("firstResourceCollection").isNotNull()
                            && getFullResourcePathFromFirst(repoFormattedEdgeState).equals(managedObjectPath)) {
                        formattedEdgeState.put("_refResourceField",
                                repoFormattedEdgeState.get("secondPropertyName").required().asString());
                    } else {
                        formattedEdgeState.put("_refResourceField",
                                repoFormattedEdgeState.get("firstPropertyName").required().asString());
                    }
                }
            }
        });
    }

    /**
     * Picks the endpoint that is not the viewing object. Example: a bidirectional record has first
     * managed/user/a and second managed/user/b. Seen from managed/user/b it returns
     * managed/user/a. Seen from managed/user/a, or for a one-way field, it returns the second
     * endpoint, managed/user/b.
     */
    private ResourcePath refFromRepoFormattedEdgeState(JsonValue repoFormattedEdgeState,
            ResourcePath managedObjectPath,
            boolean isReverseRelationship) {
        if (isReverseRelationship
                && repoFormattedEdgeState.get("firstResourceCollection").isNotNull()
                && !getFullResourcePathFromFirst(repoFormattedEdgeState).equals(managedObjectPath)) {
            return getFullResourcePathFromFirst(repoFormattedEdgeState);
        }

        return getFullResourcePathFromSecond(repoFormattedEdgeState);
    }

    /**
     * The id and revision are read with required() from the FIELD_ID and FIELD_REV entries of the
     * formatted edge, so the call fails if either is absent. The content is the repository form of
     * the same edge.
     */
    ResourceResponse repoFormattedResourceResponseFromFormattedEdge(ResourcePath managedObjectPath,
            JsonValue formattedEdge) {
        return newResourceResponse(formattedEdge.get(EdgeInternals.FIELD_ID).required().asString(),
                formattedEdge.get(EdgeInternals.FIELD_REV).required().asString(),
                convertToRepoFormat(managedObjectPath, formattedEdge));
    }

    /**
     * Builds the full vertex path from the first collection and id. getFullResourcePathFromSecond
     * does the same for the second endpoint.
     */
    private ResourcePath getFullResourcePathFromFirst(JsonValue repoFormattedEdgeState) {
        return getFullVertexPath(repoFormattedEdgeState.get("firstResourceCollection").asString(),
                repoFormattedEdgeState.get("firstResourceId").asString());
    }

    private ResourcePath getFullResourcePathFromSecond(JsonValue repoFormattedEdgeState) {
        return getFullVertexPath(repoFormattedEdgeState.get("secondResourceCollection").asString(),
                repoFormattedEdgeState.get("secondResourceId").asString());
    }
}
