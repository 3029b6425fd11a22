/*
 * Keeps reference fields on vertex objects in step with relationships whose property the resource
 * mappings declare as a reference, and serves reads and queries of those references. The
 * constructor builds two lookup tables, each mapping collection to property to ReferenceProperty:
 * one for direct references and one for reverse references. Create and delete paths take the two
 * endpoints from the relationship content, and handleReference picks the endpoint whose property
 * is a direct reference. The code then reads that vertex's current revision and patches its
 * reference field with an add or remove guarded by that revision. Read and query paths go through
 * the origin collection's type handler and apply origin, named-query and privilege filters.
 */
package org.braledex.openidm.repo.opendj.impl;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Requests.newReadRequest;
import static org.braledex.json.resource.ResourceException.BAD_REQUEST;
import static org.braledex.json.resource.ResourceException.newResourceException;
import static org.braledex.json.resource.ResourcePath.resourcePath;
import static org.braledex.openidm.util.promise.Promises.newExceptionPromise;
import static org.braledex.openidm.util.promise.Promises.newResultPromise;
import static org.braledex.util.query.JsonValueFilterVisitor.jsonValueFilterVisitor;
import static org.braledex.util.query.QueryFilter.and;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.PatchOperation;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.openidm.context.NamedRelationshipQueryContext;
import org.braledex.openidm.context.OriginResourceContext;
import org.braledex.openidm.context.PrivilegeContext;
import org.braledex.openidm.util.RelationshipUtil;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.Pair;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.QueryFilter;

/**
 * Handle reference fields of relationship properties
 * declared in the resource mappings.
 *
 * Reference creation can be triggered by either
 * directly having the sub-resource being written
 * or it can be invoked through the relationships OU.
 */
class SpecReferenceHandler {

    /**
     * Maps collection name, then property name, to the ReferenceProperty stored as a direct
     * reference field; isReference, deletePatchRequest and determineDirectReferenceProperties
     * consult only this table.
     */
    private final Map<String, Map<String, ReferenceProperty>> fieldsWithReference;
    /**
     * Same shape as the direct table but for the reverse side; getReferenceProperty looks here
     * before the direct table.
     */
    private final Map<String, Map<String, ReferenceProperty>> fieldsWithReverseReference;
    private final TypeHandlerService typeHandlerService;

    SpecReferenceHandler(JsonValue resourceMappings, TypeHandlerService typeHandlerService) {
        this.typeHandlerService = typeHandlerService;
        // Both tables come from a single pass over the mappings; the consumer argument is a lambda
        // that discards its input.
        Pair<ConcurrentHashMap<String, Map<String, ReferenceProperty>>, ConcurrentHashMap<String, Map<String, ReferenceProperty>>> references = ReferenceUtils.determineFieldsWithReferences(resourceMappings, ignored -> {});
        this.fieldsWithReference = references.getFirst();
        this.fieldsWithReverseReference = references.getSecond();
    }

    /**
     * Creates a reference with a newly generated revision.
     */
    Promise<ResourceResponse, ResourceException> createReference(Context context, OriginResourceContext originResourceContext, ReferenceProperty referenceProperty, String referenceId, JsonValue referenceContent) {
        // Supplies a fresh UUID as the revision; a null referenceId is still replaced with a
        // generated id by the overload.
        return createReference(context, originResourceContext, referenceProperty, referenceId, ReferenceUtils.generateUUID(), referenceContent);
    }

    /**
     * Creates a reference by patching the vertex object that holds the reference field.
     * A missing id or revision is generated.
     */
    Promise<ResourceResponse, ResourceException> createReference(Context context, OriginResourceContext originResourceContext, ReferenceProperty referenceProperty, String referenceId, String referenceRevision, JsonValue referenceContent) {
        // Works on a copy so setting _id and _rev does not change the caller's content.
        JsonValue reference = referenceContent.copy();
        String refId = referenceId == null ? ReferenceUtils.generateUUID() : referenceId;
        String refRev = referenceRevision == null ? ReferenceUtils.generateUUID() : referenceRevision;
        reference.put("_id", refId);
        reference.put("_rev", refRev);
        // If neither endpoint is a reference, the promise fails with BAD_REQUEST; otherwise the
        // patch response is ignored and the result is built from refId, refRev and the reference
        // content, or re-read when fields were requested.
        return handleReference(reference, createReferenceByPatch(context, reference), () -> newExceptionPromise(newResourceException(BAD_REQUEST, "No reference configured for relationship.")))
                .thenAsync(ignoredPatchResponse -> retrieveReferenceWithFieldsIfNecessary(context, originResourceContext, reference, Responses.newResourceResponse(refId, refRev, reference), referenceProperty));
    }

    /**
     * Creates the reference for a relationship stored in the relationships OU by patching
     * the vertex object that holds the reference field.
     */
    Promise<ResourceResponse, ResourceException> createReferenceFromRelationshipsOu(Context context, ResourceResponse response) {
        // The stored reference carries the relationship response's own id and revision, overlaid
        // on a copy of its content.
        JsonValue referenceContent = createRefObject(response);
        // Unlike createReference, a relationship with no reference endpoint is not an error here:
        // the original response is returned unpatched.
        return handleReference(referenceContent, createReferenceByPatch(context, referenceContent), response::asPromise)
                .thenAsync(ignoredPatchResponse -> {
                    // Without an origin context there is no record of requested fields, so the
                    // response is returned as it came.
                    if (!context.containsContext(OriginResourceContext.class)) {
                        return newResultPromise(response);
                    }
                    OriginResourceContext originResourceContext = context.asContext(OriginResourceContext.class);
                    return retrieveReferenceWithFieldsIfNecessary(context, originResourceContext, referenceContent, response,
                            getReferenceProperty(originResourceContext.getOriginResourceCollection(), originResourceContext.getOriginResourceProperty()));
                });
    }

    /**
     * The returned function receives the endpoint that holds the reference first and the other
     * endpoint second; the other endpoint's id becomes the linked target id. The vertex is read
     * for its _rev only, and the patch is sent with that revision, so it applies to the version
     * just read.
     */
    private BiFunction<RelationshipResource, RelationshipResource, Promise<ResourceResponse, ResourceException>> createReferenceByPatch(Context context, JsonValue referenceContent) {
        return (resource, otherResource) -> {
            String referenceTargetId = otherResource.id;
            String resourcePropertyName = resource.propertyName;
            TypeHandler vertexTypeHandler = typeHandlerService.getHandlerFor(resource.collection);
            return vertexTypeHandler.handleRead(
                    context,
                    createReadRequestForRev(resource.collection, resource.id))
                    .thenAsync(response -> createPatchRequest(referenceTargetId, resource.id, resource.collection, resourcePropertyName, referenceContent, response.getRevision()))
                    .thenAsync(patchRequest -> vertexTypeHandler.handlePatch(context, patchRequest));
        };
    }

    /**
     * Conditionally read the relationship resource itself. It is only read
     * when the relationship endpoint was invoked with requested fields and only
     * for relationships that are implemented as references.
     */
    private Promise<ResourceResponse, ResourceException> retrieveReferenceWithFieldsIfNecessary(Context context, OriginResourceContext originResourceContext, JsonValue referenceContent, ResourceResponse referenceResponseWithoutFields, ReferenceProperty referenceProperty) {
        // All three must hold for the extra read: a reference property was found
        // (getReferenceProperty can return null), the relationship endpoint was invoked, and
        // fields were requested. For example, requested fields ["_ref"] on the endpoint lead to
        // readReference; an empty field list returns the response without fields.
        if (null != referenceProperty && originResourceContext.isRelationshipEndpointInvoked() && !originResourceContext.getRequestFields().isEmpty()) {
            // Only the reference _id is used to form the path; readReference takes its leaf for
            // multi-valued properties.
            return readReference(context, resourcePath(referenceContent.get("_id").asString()), originResourceContext.getOriginResourceCollection(), originResourceContext.getOriginResourceId(), referenceProperty);
        }
        return newResultPromise(referenceResponseWithoutFields);
    }

    /**
     * Builds an error-recovery function. On failure it recreates the reference from the given
     * relationship response and then rethrows the original exception, so the caller's promise
     * still fails. If the recreation itself fails, that failure propagates instead.
     */
    AsyncFunction<ResourceException, ResourceResponse, ResourceException> recreateReference(Context context, ResourceResponse referenceResponse) {
        return exception -> createReferenceFromRelationshipsOu(context, referenceResponse).then(ignored -> {
            throw exception;
        });
    }

    /**
     * Deletes the reference by patching the vertex object that holds the reference field.
     */
    Promise<ResourceResponse, ResourceException> deleteReference(Context context, OriginResourceContext originResourceContext, ResourceResponse response) {
        // The content is trimmed to edge fields, _id and _rev, so the removed value has the same
        // form that buildPatchReferenceValue stores.
        JsonValue referenceContent = buildReferenceContent(response.getContent().copy());
        // Relationships with no reference endpoint fall through to the supplier and return the
        // response untouched.
        return handleReference(referenceContent,
                (resource, otherResource) -> {
                    TypeHandler vertexTypeHandler = typeHandlerService.getHandlerFor(resource.collection);
                    return vertexTypeHandler.handleRead(
                            context,
                            createReadRequestForRev(resource.collection, resource.id))
                            .thenAsync(readResponse -> deletePatchRequest(resource, otherResource.id, referenceContent, readResponse.getRevision()))
                            .thenAsync(patchRequest -> vertexTypeHandler.handlePatch(context, patchRequest))
                            .then(ignoredResponse -> originResourceContext.isRelationshipEndpointInvoked() ? response : Responses.newResourceResponse(response.getId(), response.getRevision(), referenceContent));
                },
                response::asPromise);
    }

    /**
     * Deletes the reference for a relationship stored in the relationships OU by patching
     * the vertex object that holds the reference field.
     */
    Promise<ResourceResponse, ResourceException> deleteReferenceFromRelationshipsOu(Context context, ResourceResponse response) {
        // The value to remove includes the response id and revision, while handleReference below
        // reads the endpoints from the raw content.
        JsonValue referenceContent = createRefObject(response);
        return handleReference(response.getContent(),
                (resource, otherResource) -> {
                    TypeHandler vertexTypeHandler = typeHandlerService.getHandlerFor(resource.collection);
                    return vertexTypeHandler.handleRead(
                            context,
                            createReadRequestForRev(resource.collection, resource.id))
                            .thenAsync(readResponse -> deletePatchRequest(resource, otherResource.id, referenceContent, readResponse.getRevision()))
                            .thenAsync(patchRequest -> vertexTypeHandler.handlePatch(context, patchRequest))
                            .then(ignoredResponse -> response);
                },
                response::asPromise);
    }

    /**
     * For a multi-valued property, the removed value is wrapped in a one-element array so only the
     * matching element goes. For example, "roles" becomes a remove of "roles" with value [ {..} ].
     * A single-valued property such as "manager" is removed whole with no value.
     */
    private Promise<PatchRequest, ResourceException> deletePatchRequest(
            RelationshipResource resource,
            String linkedResourceId,
            JsonValue referenceContent,
            String rev) {
        // Both map levels are present because handleReference passes only an endpoint for which
        // isReference holds.
        ReferenceProperty referenceProperty = fieldsWithReference.get(resource.collection).get(resource.propertyName);
        PatchRequest patchRequest = Requests.newPatchRequest(resource.collection, resource.id);
        patchRequest.setRevision(rev);
        if (referenceProperty.isMultiValued) {
            JsonValue referencePatchValue = json(array());
            JsonValue patchValue = buildPatchReferenceValue(referenceProperty, referenceContent, linkedResourceId);
            patchRequest.addPatchOperation(PatchOperation.remove(determineDsReferenceFieldPatchFormat(referenceProperty, false), referencePatchValue.add(patchValue)));
        } else {
            patchRequest.addPatchOperation(PatchOperation.remove(determineDsReferenceFieldPatchFormat(referenceProperty, false)));
        }
        return newResultPromise(patchRequest);
    }

    /**
     * Builds the add operation: multi-valued fields append through the "/-" path, single-valued
     * fields are set at the field name.
     */
    private Promise<PatchRequest, ResourceException> createPatchRequest(String linkedResourceId, String resourceId, String resourceCollection, String propertyName, JsonValue relationshipContent, String rev) {
        // Unlike deletePatchRequest, the lookup goes through getReferenceProperty, which checks
        // the reverse table first.
        ReferenceProperty referenceProperty = getReferenceProperty(resourceCollection, propertyName);
        PatchRequest patchRequest = Requests.newPatchRequest(resourceCollection, resourceId);
        patchRequest.setRevision(rev);
        JsonValue patchValue = buildPatchReferenceValue(referenceProperty, relationshipContent, linkedResourceId);
        patchRequest.addPatchOperation(PatchOperation.add(determineDsReferenceFieldPatchFormat(referenceProperty, true), patchValue));
        return newResultPromise(patchRequest);
    }

    /**
     * With hasRefObj, the stored value is the trimmed content plus an object at TARGET_PTR holding
     * only the linked id, e.g. {_id, _rev, edge fields, target: {_id: "u1"}}. Without it, the full
     * relationship content is stored as given.
     */
    private JsonValue buildPatchReferenceValue(ReferenceProperty referenceProperty, JsonValue relationshipContent, String linkedResourceId) {
        if (referenceProperty.hasRefObj) {
            return buildReferenceContent(relationshipContent).put(ReferenceUtils.TARGET_PTR, json(object(field("_id", linkedResourceId))));
        }
        return relationshipContent;
    }

    /**
     * Copies only keys that, as pointers, are in EDGE_FIELDS_REPO, plus _id and _rev; every other
     * key is dropped, and values are copied as they are, without a deep copy.
     */
    JsonValue buildReferenceContent(JsonValue relationshipContent) {
        JsonValue referenceContent = json(object());
        relationshipContent.keys().stream()
                .filter(key -> RelationshipUtil.EDGE_FIELDS_REPO.contains(JsonPointer.ptr(key)) || "_id".equals(key) || "_rev".equals(key))
                .collect(Collectors.toList())
                .forEach(key -> referenceContent.put(key, relationshipContent.get(key)));
        return referenceContent;
    }

    /**
     * A remove always targets the field name. A create on a multi-valued property appends through
     * the JSON Patch end-of-array token, e.g. "roles" becomes "roles/-"; a single-valued create
     * targets the field name.
     */
    private String determineDsReferenceFieldPatchFormat(ReferenceProperty referenceProperty, boolean isCreate) {
        if (!isCreate) {
            return referenceProperty.name;
        } else if (referenceProperty.isMultiValued) {
            return referenceProperty.name.concat("/-");
        } else {
            return referenceProperty.name;
        }
    }

    /**
     * Reads the first endpoint's collection, id and property name from the repository-level
     * pointers of the relationship content.
     */
    private RelationshipResource getFirstRelationshipResource(JsonValue content) {
        return new RelationshipResource(
                content.get(RelationshipUtil.REPO_FIELD_FIRST_RESOURCE_COLLECTION_PTR).asString(),
                content.get(RelationshipUtil.REPO_FIELD_FIRST_RESOURCE_ID_PTR).asString(),
                content.get(RelationshipUtil.REPO_FIELD_FIRST_PROPERTY_NAME_PTR).asString());
    }

    /**
     * Same as getFirstRelationshipResource but for the second endpoint's pointers.
     */
    private RelationshipResource getSecondRelationshipResource(JsonValue content) {
        return new RelationshipResource(
                content.get(RelationshipUtil.REPO_FIELD_SECOND_RESOURCE_COLLECTION_PTR).asString(),
                content.get(RelationshipUtil.REPO_FIELD_SECOND_RESOURCE_ID_PTR).asString(),
                content.get(RelationshipUtil.REPO_FIELD_SECOND_PROPERTY_NAME_PTR).asString());
    }

    /**
     * Copies the content and overlays the response id and revision, replacing any _id or _rev
     * already in the content.
     */
    private JsonValue createRefObject(ResourceResponse response) {
        JsonValue refObj = response.getContent().copy();
        refObj.put("_id", response.getId());
        refObj.put("_rev", response.getRevision());
        return refObj;
    }

    /**
     * The first endpoint is checked before the second, so when both are references only the first
     * one is patched. The supplier is called only when neither endpoint is a reference.
     */
    private Promise<ResourceResponse, ResourceException> handleReference(
            JsonValue referenceContent,
            BiFunction<RelationshipResource, RelationshipResource, Promise<ResourceResponse, ResourceException>> function,
            Supplier<Promise<ResourceResponse, ResourceException>> response) {
        RelationshipResource firstResource = getFirstRelationshipResource(referenceContent);
        RelationshipResource secondResource = getSecondRelationshipResource(referenceContent);
        if (firstResource.isReference()) {
            return function.apply(firstResource, secondResource);
        } else if (secondResource.isReference()) {
            return function.apply(secondResource, firstResource);
        } else {
            return response.get();
        }
    }

    /**
     * Performs a reference query on the origin resource being queried. The target resources
     * then resolve through this reference query.
     */
    Promise<QueryResponse, ResourceException> queryReference(Context context, OriginResourceContext originResourceContext, QueryRequest request, ReferenceProperty referenceProperty, QueryResourceHandler handler) {
        // The privilege filter is for the target collection; an alwaysFalse filter means nothing
        // is visible, so an empty response is returned without querying.
        QueryFilter<JsonPointer> privilegeFilter = PrivilegeContext.getCombinedPrivilegeFiltersByPath(context, referenceProperty.getResourceCollection());
        if (QueryFilter.alwaysFalse().equals(privilegeFilter)) {
            return Responses.newQueryResponse().asPromise();
        }
        // Starts from the origin filter. A named-query filter is ANDed in unless it is alwaysTrue;
        // if the origin filter is alwaysTrue, the named filter is used alone.
        QueryFilter<JsonPointer> augmentedQueryFilter = originResourceContext.getOriginFilter();
        if (context.containsContext(NamedRelationshipQueryContext.class)) {
            NamedRelationshipQueryContext namedRelationshipQueryContext = context.asContext(NamedRelationshipQueryContext.class);
            QueryFilter<JsonPointer> namedRelationshipQueryContextQueryFilter = namedRelationshipQueryContext.getQueryFilter(originResourceContext);
            if (!QueryFilter.alwaysTrue().equals(namedRelationshipQueryContextQueryFilter)) {
                augmentedQueryFilter = !QueryFilter.alwaysTrue().equals(augmentedQueryFilter) ? and(augmentedQueryFilter, namedRelationshipQueryContextQueryFilter) : namedRelationshipQueryContextQueryFilter;
            }
        }
        // For origin F, named N and privilege P, the result is and(and(F, N), P); an alwaysTrue P
        // is left out.
        QueryFilter<JsonPointer> queryFilter = !QueryFilter.alwaysTrue().equals(privilegeFilter) ? and(augmentedQueryFilter, privilegeFilter) : augmentedQueryFilter;
        return queryReferenceData(context, originResourceContext, queryFilter, handler, request);
    }

    private Promise<QueryResponse, ResourceException> queryReferenceData(Context context, OriginResourceContext originResourceContext, QueryFilter<JsonPointer> queryFilter, QueryResourceHandler handler, QueryRequest request) {
        String originCollection = originResourceContext.getOriginResourceCollection();
        // The query targets the origin's reference field, e.g. collection "users", id "u1",
        // property "roles" gives "users/u1/roles".
        ResourcePath referencePath = resourcePath(originCollection).child(originResourceContext.getOriginResourceId()).child(originResourceContext.getOriginResourceProperty());
        // The request is copied so the caller's request keeps its own path and filter.
        QueryRequest queryRequest = Requests.copyOfQueryRequest(request)
                .setResourcePath(referencePath)
                .setQueryFilter(queryFilter);
        return typeHandlerService.getHandlerFor(originCollection).queryReference(context, queryRequest, handler);
    }

    /**
     * Read a single reference of the origin resource.
     * The returned reference is checked against the privilege filter of the resource
     * on the other side of the relationship.
     */
    Promise<ResourceResponse, ResourceException> readReference(Context context, ResourcePath relationshipsRequestPath, String originCollection, String originId, ReferenceProperty referenceProperty) {
        // create the path to the origin resource of this reference and attach relationship request path leaf
        // to end of the path for multivalued properties.
        ResourcePath referencePath = resourcePath(originCollection).child(originId).child(referenceProperty.name);
        // For example, multi-valued "roles" with request path leaf "r9" reads "users/u1/roles/r9";
        // a single-valued "manager" reads "users/u1/manager".
        if (referenceProperty.isMultiValued) {
            referencePath = referencePath.child(relationshipsRequestPath.leaf());
        }
        return readReferenceData(context, originCollection, originId, referencePath);
    }

    private Promise<ResourceResponse, ResourceException> readReferenceData(Context context, String originCollection, String originId, ResourcePath requestPath) {
        return typeHandlerService.getHandlerFor(originCollection).readReference(context, newReadRequest(requestPath))
                .then(referenceResponse -> {
                    // The privilege check uses the collection on the far side of the edge from the
                    // origin, not the origin's own collection.
                    RelationshipResource relationship = determineRelationshipResource(originCollection, originId, referenceResponse.getContent());
                    QueryFilter<JsonPointer> privilegeFilter = PrivilegeContext.getCombinedPrivilegeFiltersByPath(context, relationship.collection);
                    // An alwaysTrue filter skips evaluation; a rejected reference is reported as
                    // not found rather than forbidden.
                    if (!QueryFilter.alwaysTrue().equals(privilegeFilter) && !privilegeFilter.accept(jsonValueFilterVisitor(), referenceResponse.getContent())) {
                        throw new NotFoundException("Object not found in " + relationship.collection);
                    }
                    return referenceResponse;
                });
    }

    private RelationshipResource determineRelationshipResource(String originCollection, String originId, JsonValue edgeContent) {
        RelationshipResource firstResource = getFirstRelationshipResource(edgeContent);
        // If the first endpoint is the origin, the far side is the second endpoint; otherwise the
        // first endpoint is returned.
        return firstResource.collection.equals(originCollection) && firstResource.id.equals(originId) ? getSecondRelationshipResource(edgeContent) : firstResource;
    }

    /**
     * Will return null if type is not a reference property type
     */
    ReferenceProperty getReferenceProperty(String originPath, String originProperty) {
        // If the reverse table has the collection but not the property, map yields empty and the
        // direct table is tried. For example, with only a direct entry users→roles,
        // ("users","roles") finds it there, and an unknown pair returns null.
        return Optional.ofNullable(fieldsWithReverseReference.get(originPath))
                .map(reverseReferencePropertyMap -> reverseReferencePropertyMap.get(originProperty))
                .orElseGet(() -> {
                    Map<String, ReferenceProperty> referencePropertyMap = fieldsWithReference.get(originPath);
                    return referencePropertyMap == null ? null : referencePropertyMap.get(originProperty);
                });
    }

    /**
     * Lists the direct reference properties of the origin collection whose target is the given
     * collection; the stream is empty when the origin has no direct references.
     */
    Stream<ReferenceProperty> determineDirectReferenceProperties(String originResourceCollection, String targetResourceCollection) {
        return Optional.ofNullable(fieldsWithReference.get(originResourceCollection))
                .map(Map::values)
                .stream()
                .flatMap(Collection::stream)
                .filter(property -> property.getResourceCollection().equals(targetResourceCollection));
    }

    private ReadRequest createReadRequestForRev(String collection, String id) {
        // Only _rev is requested, because these reads exist just to obtain the revision for the
        // following patch.
        return Requests.newReadRequest(collection, id).addField("_rev");
    }

    /**
     * One endpoint of a relationship. The class is non-static so isReference can see the enclosing
     * handler's direct table.
     */
    private final class RelationshipResource {

        String collection;
        String id;
        String propertyName;

        RelationshipResource(String collection, String id, String propertyName) {
            this.collection = collection;
            this.id = id;
            this.propertyName = propertyName;
        }

        boolean isReference() {
            // True only for direct references; a property known only in the reverse table does not
            // count, so that endpoint is never patched.
            return fieldsWithReference.containsKey(collection) && fieldsWithReference.get(collection).containsKey(propertyName);
        }
    }
}
