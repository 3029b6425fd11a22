/*
 * Keeps relationships stored as reference properties on managed objects in step with relationship
 * (edge) records, and answers edge reads and queries from those references. The constructor builds
 * forward and reverse maps of reference properties per collection, plus a schema per collection,
 * from the resource mappings. Later calls only read these maps. Creating or deleting a
 * relationship reads the referencing object's revision and then patches its reference property.
 * Reading or querying edges finds the origin through OriginResourceContext and applies the
 * reference collection's privilege filter. It then returns the plain edge result, or reads or
 * queries the referenced objects and merges their fields into edge-shaped responses.
 */
package org.braledex.openidm.repo.opendj.impl;

import static java.util.Optional.ofNullable;
import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Requests.copyOfQueryRequest;
import static org.braledex.json.resource.Requests.newQueryRequest;
import static org.braledex.json.resource.Requests.newReadRequest;
import static org.braledex.json.resource.ResourcePath.resourcePath;
import static org.braledex.json.resource.Responses.newResourceResponse;
import static org.braledex.openidm.util.RelationshipUtil.REPO_FIELD_FIRST_PROPERTY_NAME_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REPO_FIELD_FIRST_RESOURCE_COLLECTION_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REPO_FIELD_FIRST_RESOURCE_ID_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REPO_FIELD_SECOND_PROPERTY_NAME_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REPO_FIELD_SECOND_RESOURCE_COLLECTION_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REPO_FIELD_SECOND_RESOURCE_ID_PTR;
import static org.braledex.util.promise.Promises.newResultPromise;
import static org.braledex.util.query.QueryFilter.alwaysFalse;
import static org.braledex.util.query.QueryFilter.alwaysTrue;
import static org.braledex.util.query.QueryFilter.and;
import static org.braledex.util.query.QueryFilter.equalTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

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
import org.braledex.json.resource.SortKey;
import org.braledex.openidm.config.enhanced.InternalErrorException;
import org.braledex.openidm.context.OriginResourceContext;
import org.braledex.openidm.context.PrivilegeContext;
import org.braledex.openidm.repo.util.RelationshipSchemaContext;
import org.braledex.openidm.repo.util.RelationshipSchemaContextDecoration;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.util.RelationshipUtil;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.Pair;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.braledex.util.query.QueryFilter;

/**
 * Handles tasks related to managed objects with references.
 *
 * <p>This includes reading, querying, creating and deleting references between managed objects.</p>
 */
class ReferenceHandler {

    /**
     * Returned when neither side of a relationship is a reference property; it has an empty id and
     * revision and an empty object as content.
     */
    private static final ResourceResponse NO_OP_RESOURCE_RESPONSE = newResourceResponse("", "", json(object()));
    /**
     * Index of the single element in a one-element array or result list.
     */
    private static final int SINGLE_RESOURCE = 0;

    /**
     * Outer key is a resource collection and inner key is a property name on it; the entries are
     * the reference properties held by that collection.
     */
    private final Map<String, Map<String, ReferenceProperty>> fieldsWithReference;
    /**
     * Same shape as the forward map, but holds reverse reference properties; it is searched to
     * find the property that points back to an origin.
     */
    private final Map<String, Map<String, ReferenceProperty>> fieldsWithReverseReference;
    private final TypeHandlerService typeHandlerService;
    /**
     * Filled only by the constructor callback, keyed by the leaf of each mapping's pointer;
     * afterwards it is only read by includeRelationshipSchemaContext.
     */
    private final Map<String, Schema> schemaMap = new HashMap<>();

    /**
     * Instantiate the {@code ReferenceHandler}.
     *
     * @param resourceMappings Representation of relevant portions of the repo configuration.
     * @param typeHandlerService Service used for handling repo management.
     */
    ReferenceHandler(final JsonValue resourceMappings, final TypeHandlerService typeHandlerService) {
        this.typeHandlerService = typeHandlerService;

        // The pair's first map holds forward references and its second holds reverse ones; the
        // callback records each mapping's schema as a side effect.
        Pair<ConcurrentHashMap<String, Map<String, ReferenceProperty>>, ConcurrentHashMap<String, Map<String, ReferenceProperty>>> references =
                ReferenceUtils.determineFieldsWithReferences(resourceMappings, mapping -> schemaMap.put(mapping.getPointer().leaf(),
                        ReferenceUtils.newReferencePropertySchema(mapping)));
        this.fieldsWithReference = references.getFirst();
        this.fieldsWithReverseReference = references.getSecond();
    }

    /**
     * Only the side of the relationship that is a reference property gets patched. Its current
     * revision is read first so the add patch is tied to it, and the patch stores the relationship
     * content (refObj) alongside the linked id.
     */
    Promise<ResourceResponse, ResourceException> createReference(Context context,
            ResourceResponse response) {
        JsonValue refObj = createRefObject(response);
        // The lambda receives the referencing side first and the linked side second, whichever
        // order they appear in the relationship.
        return handleReference(response, (resource, otherResource) -> {
            TypeHandler vertexTypeHandler = typeHandlerService.getHandlerFor(resource.collection);
            return vertexTypeHandler.handleRead(context,
                    createReadRequestForRev(resource.collection, resource.id))
                    .thenAsync(readResponse -> createPatchRequest(otherResource.id, otherResource.collection,
                            resource, refObj, readResponse.getRevision()))
                    .thenAsync(patchRequest -> vertexTypeHandler.handlePatch(context, patchRequest));
        });
    }

    /**
     * Used as a failure handler: it rebuilds the reference for the given relationship and then
     * fails with the exception it was handed. Because both the success and failure branches
     * rethrow that exception, the caller always sees the original error, whether or not the
     * rebuild worked.
     */
    AsyncFunction<ResourceException, ResourceResponse, ResourceException> recreateReference(Context context,
            ResourceResponse relationship) {
        return exception -> createReference(context, relationship)
                .thenAsync(ignored -> Promises.newExceptionPromise(exception),
                        ignored -> Promises.newExceptionPromise(exception));
    }

    /**
     * Mirrors createReference, but builds a remove patch against the referencing object's current
     * revision.
     */
    Promise<ResourceResponse, ResourceException> deleteReference(Context context,
            ResourceResponse response) {
        JsonValue refObj = createRefObject(response);
        return handleReference(response, (resource, otherResource) -> {
            TypeHandler vertexTypeHandler = typeHandlerService.getHandlerFor(resource.collection);
            return vertexTypeHandler.handleRead(context,
                    createReadRequestForRev(resource.collection, resource.id))
                    .thenAsync(readResponse -> deletePatchRequest(resource, otherResource.collection,
                            otherResource.id, refObj, readResponse.getRevision()))
                    .thenAsync(patchRequest -> vertexTypeHandler.handlePatch(context, patchRequest));
        });
    }

    /**
     * Multi-valued properties remove one array element matching the linked id (and the refObj when
     * the property carries one); single-valued properties drop the whole field.
     */
    private Promise<PatchRequest, ResourceException> deletePatchRequest(RelationshipResource resource,
            String linkedResourceCollection, String linkedResourceId, JsonValue refObj, String rev) {
        // Precondition: the resource must be a reference, because handleReference only calls this
        // after isReference, so both map lookups resolve.
        ReferenceProperty referenceProperty = fieldsWithReference.get(resource.collection)
                .get(resource.propertyName);
        PatchRequest patchRequest = Requests.newPatchRequest(resource.collection, resource.id);
        // Ties the patch to the revision just read through createReadRequestForRev.
        patchRequest.setRevision(rev);

        if (referenceProperty.isMultiValued) {
            JsonValue referenceValue = json(
                    array(object(field("_id", linkedResourceId))));
            if (referenceProperty.hasRefObj) {
                // The value is a one-element array, so the refObj goes into element 0.
                referenceValue.get(SINGLE_RESOURCE).put("_refObject", refObj);
            }
            patchRequest.addPatchOperation(PatchOperation.remove(
                    determineDsReferencePropertyFormat(referenceProperty, linkedResourceCollection, false),
                    referenceValue));

            return newResultPromise(patchRequest);
        }

        // No value is given, so the entire single-valued field is removed.
        patchRequest.addPatchOperation(PatchOperation.remove(determineDsReferencePropertyFormat(referenceProperty,
                linkedResourceCollection, false)));

        return newResultPromise(patchRequest);
    }

    /**
     * Note the parameter order differs from deletePatchRequest: here the linked id comes before
     * the linked collection, and the referencing resource follows them.
     */
    private Promise<PatchRequest, ResourceException> createPatchRequest(String linkedResourceId,
            String linkedResourceCollection, RelationshipResource resource, JsonValue relationshipContent, String rev) {

        ReferenceProperty referenceProperty = fieldsWithReference.get(resource.collection)
                .get(resource.propertyName);
        PatchRequest patchRequest = Requests.newPatchRequest(resource.collection, resource.id);
        patchRequest.setRevision(rev);

        JsonValue referenceValue =
                json(object(field("_id", linkedResourceId)));
        // The relationship content is embedded only when the property is configured to carry it.
        if (referenceProperty.hasRefObj) {
            referenceValue.put("_refObject", relationshipContent);
        }

        // For a multi-valued property the path ends in "/-", so the value is appended to the array
        // instead of replacing it.
        patchRequest.addPatchOperation(PatchOperation.add(
                determineDsReferencePropertyFormat(referenceProperty, linkedResourceCollection, true),
                referenceValue));

        return newResultPromise(patchRequest);
    }

    /**
     * Builds the patch path for a reference property. A property that can point at several
     * collections gets a per-collection name from ReferenceUtils. When isCreate is true, a
     * multi-valued property gets "/-" appended. For example, a single-collection multi-valued
     * property "roles" yields "roles/-" on create and "roles" on delete.
     */
    private String determineDsReferencePropertyFormat(ReferenceProperty referenceProperty,
            String linkedResourceCollection, boolean isCreate) {
        String propertyName;
        // If the ManagedObject to which the reference belongs can reference multiple different resource
        // collections then the name of the ReferenceProperty needs to be changed to reflect this fact
        if (referenceProperty.hasMultipleResourceCollections()) {
            propertyName = ReferenceUtils.createCollectionTypePropertyName(referenceProperty.name, linkedResourceCollection);
        } else {
            propertyName = referenceProperty.name;
        }

        // Removal addresses the property itself, with no append suffix.
        if (!isCreate) {
            return propertyName;
        }

        return referenceProperty.isMultiValued ? propertyName.concat("/-") : propertyName;
    }

    /**
     * Reads the first side of a relationship (collection, id and property name) from the repo
     * field pointers; the second-side helper below does the same for the other side.
     */
    private RelationshipResource getFirstRelationshipResource(JsonValue content) {
        return new RelationshipResource(content.get(REPO_FIELD_FIRST_RESOURCE_COLLECTION_PTR).asString(),
                content.get(REPO_FIELD_FIRST_RESOURCE_ID_PTR).asString(),
                content.get(REPO_FIELD_FIRST_PROPERTY_NAME_PTR).asString());
    }

    private RelationshipResource getSecondRelationshipResource(JsonValue content) {
        return new RelationshipResource(content.get(REPO_FIELD_SECOND_RESOURCE_COLLECTION_PTR).asString(),
                content.get(REPO_FIELD_SECOND_RESOURCE_ID_PTR).asString(),
                content.get(REPO_FIELD_SECOND_PROPERTY_NAME_PTR).asString());
    }

    /**
     * Adds the relationship's own _id and _rev to its content so the stored refObj carries the
     * edge identity.
     */
    private JsonValue createRefObject(ResourceResponse response) {
        JsonValue refObj = response.getContent().copy();
        refObj.put("_id", response.getId());
        refObj.put("_rev", response.getRevision());
        return refObj;
    }

    /**
     * Works out which side of the relationship is the reference and applies the function with that
     * side first. If both sides are references, only the first side is handled. If neither is,
     * nothing is patched and NO_OP_RESOURCE_RESPONSE is returned.
     */
    private Promise<ResourceResponse, ResourceException> handleReference(ResourceResponse response,
            BiFunction<RelationshipResource, RelationshipResource, Promise<ResourceResponse, ResourceException>> function) {
        RelationshipResource firstResource = getFirstRelationshipResource(response.getContent());
        RelationshipResource secondResource = getSecondRelationshipResource(response.getContent());
        if (firstResource.isReference()) {
            return function.apply(firstResource, secondResource);
        } else if (secondResource.isReference()) {
            return function.apply(secondResource, firstResource);
        }
        return newResultPromise(NO_OP_RESOURCE_RESPONSE);
    }

    /**
     * Query the references of an originating resource. The privileges associated with the reference resource
     * collection are retrieved and applied to the query. If those privileges revoke access to all reference
     * resources then the result returned will be an empty query response. The original edge query is used
     * if not reference resource content is requested.
     *
     * @param context the context of the request
     * @param request the request to retrieve the queried data
     * @param handler the resource handler for the retrieved data
     * @param referenceFilter any filter to be applied to the reference resource collection query
     * @param edgeFilter the fallback filter to be used for the edge collection if there is no reference
     * resource content being requested
     * @param referenceProperty the property used for the reference to the originating resource collection
     * @param relationshipTypeHandler the type handler for the edge/relationship resource collection
     * @return the query response
     */
    Promise<QueryResponse, ResourceException> queryReference(Context context, QueryRequest request,
            QueryResourceHandler handler, QueryFilter<JsonPointer> referenceFilter, QueryFilter<JsonPointer> edgeFilter,
            ReferenceProperty referenceProperty, TypeHandler relationshipTypeHandler) {

        // The origin resource, its property and the requested fields all come from the context, so
        // this requires an OriginResourceContext on the request.
        OriginResourceContext originResourceContext = context.asContext(OriginResourceContext.class);
        String originId = originResourceContext.getOriginResourceId();
        String originPath = originResourceContext.getOriginResourceCollection();
        String originProperty = originResourceContext.getOriginResourceProperty();
        List<JsonPointer> requestFields = originResourceContext.getRequestFields();
        // Uses the first key of the referred-to collections; the property must refer to at least
        // one collection, or get(0) throws.
        String resourceCollection = new ArrayList<>(referenceProperty.referredToObjects.keySet()).get(0);
        // Prefers the reverse property name given in the context. Otherwise it searches the
        // reverse references of the target collection for one whose referredToObjects maps the
        // origin collection to the origin property, and falls back to "" when none matches.
        String reversePropertyName = originResourceContext.getReferenceReversePropertyName().orElseGet(() ->
                ofNullable(fieldsWithReverseReference.get(resourceCollection))
                        .flatMap(reverseReferences -> reverseReferences.values()
                                .stream()
                                .filter(refProperty -> originProperty.equals(refProperty.referredToObjects.get(originPath)))
                                .findFirst())
                        .map(refProperty -> refProperty.name)
                        .orElse(""));
        // Combines every privilege filter that applies to the reference collection.
        QueryFilter<JsonPointer> privilegeFilter = PrivilegeContext.getCombinedPrivilegeFiltersByPath(context,
                resourceCollection);

        // When privileges deny everything, an empty response is returned without querying.
        if (alwaysFalse().equals(privilegeFilter)) {
            return Responses.newQueryResponse().asPromise();
        }

        // The original edge query does not require any additional filtering, field selection or sorting - so can be used.
        if (!dataRetrievalIsRequired(reversePropertyName, privilegeFilter, referenceFilter, requestFields, request.getSortKeys())) {
            // Reuses the caller's request (paging and the like) but swaps in the edge filter, so
            // the edge collection is queried directly.
            return relationshipTypeHandler.handleQuery(context, copyOfQueryRequest(request).setQueryFilter(edgeFilter), handler);
        }

        // Selects reference objects whose reverse property contains the origin; for example,
        // reverse property "members" and origin "u1" give members/_id equal to "u1".
        QueryFilter<JsonPointer> idFilter = equalTo(ptr(reversePropertyName).child("_id"), originId);
        // An alwaysTrue reference filter adds nothing, so only the id filter is kept.
        QueryFilter<JsonPointer> queryFilter = alwaysTrue().equals(referenceFilter) ? idFilter :
                and(idFilter, referenceFilter);
        // The privilege filter is ANDed in only when it actually restricts results.
        if (!alwaysTrue().equals(privilegeFilter)) {
            queryFilter = and(queryFilter, privilegeFilter);
        }

        // Queries the reference collection itself and turns each hit into an edge-shaped response
        // for the handler.
        return retrieveReverseReferenceData(context, request, queryFilter, resourceCollection, reversePropertyName,
                originId, originPath, originProperty, requestFields, handler);
    }

    /**
     * Provides a Promise to read the reference resource associated with the edge/relationship being read. Checks
     * the privileges associated with the reference resource collection of the edge resource. If those privileges
     * revoke access to the reference resource then a {@code NotFoundException} is thrown.
     *
     * <p>This is done regardless of whether the reference resource fields are requested or not. However, the
     * same data will need to be provided if the edge/relationship resource is being read.</p>
     *
     * @param context the context of the request
     * @return the Promise used to read the reference resource associated with the edge/relationship
     */
    AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> readReference(Context context) {
        // Applied to each edge response that is read. The referenced object on the far side is
        // either checked through a filtered query, read for the requested fields, or skipped
        // entirely when neither is needed.
        return edgeResponse -> {
            OriginResourceContext originResourceContext = context.asContext(OriginResourceContext.class);
            List<JsonPointer> requestFields = originResourceContext.getRequestFields();

            // The far side is the side that is not the origin resource named in the context.
            RelationshipResource relationship = determineRelationshipResource(originResourceContext, edgeResponse.getContent());
            String refCollection = relationship.collection;
            QueryFilter<JsonPointer> privilegeFilter = PrivilegeContext.getCombinedPrivilegeFiltersByPath(context, refCollection);

            if (!alwaysTrue().equals(privilegeFilter)) {
                // Check for filters returned from privilege - in which case a query must be made to check if reference
                // object is accessible - filters provided will filter out reference object if not accessible.
                return retrieveReferenceDataWithFilter(context, relationship, privilegeFilter, requestFields, edgeResponse);
            }
            // With no privilege restriction and no requested fields, the edge is returned as read.
            return !requestFields.isEmpty() ?
                    retrieveReferenceData(context, relationship, requestFields, edgeResponse) : edgeResponse.asPromise();
        };
    }

    /**
     * Queries the reference collection for the single object matching both the privilege filter
     * and the referenced id, collecting hits into a list. Zero hits means the object is hidden or
     * absent and raises NotFoundException. Exactly one hit yields the edge or a merged edge. More
     * than one hit raises InternalErrorException.
     */
    private Promise<ResourceResponse, ResourceException> retrieveReferenceDataWithFilter(Context context,
            RelationshipResource relationship, QueryFilter<JsonPointer> filter, List<JsonPointer> requestFields,
            ResourceResponse edgeResponse) {
        String refCollection = relationship.collection;
        String refId = relationship.id;

        // ANDs the privilege filter with an equality on the content id pointer and asks only for
        // the requested fields.
        QueryRequest queryRequest = newQueryRequest(refCollection)
                .setQueryFilter(and(filter, equalTo(RelationshipUtil.FIELD_CONTENT_ID_PTR, refId)))
                .addField(requestFields.toArray(JsonPointer[]::new));

        TypeHandler typeHandler = typeHandlerService.getHandlerFor(refCollection);
        Context relationshipContext = includeRelationshipSchemaContext(context, refCollection, requestFields);
        List<ResourceResponse> refResponses = new ArrayList<>();
        // The handler callback collects every hit into refResponses, which the then-stage inspects
        // once the query completes.
        return typeHandler.handleQuery(relationshipContext, queryRequest, refResponses::add)
                .then(queryResponse -> {
                    if (refResponses.isEmpty()) {
                        throw new NotFoundException("Object " + refId + " not found in " + refCollection);
                    }
                    if (refResponses.size() == 1) {
                        ResourceResponse refResponse = refResponses.get(SINGLE_RESOURCE);
                        JsonValue content = refResponse.getContent().copy();
                        // With no requested fields, the edge itself is returned
                        // rather than a merged edge.
                        return requestFields.isEmpty() ? edgeResponse :
                                transformEdgeResponse(relationshipContext, edgeResponse, content);
                    }
                    throw new InternalErrorException(
                            "Multiple references found for " + refCollection + "/" + refId);
                });
    }

    /**
     * Copies the caller's query request, keeping its other settings such as sort keys, then points
     * it at the reference collection with the combined filter and the requested fields. Each
     * returned reference object is rebuilt as edge content relative to the origin. It is passed to
     * the handler bare when no fields were requested, and merged with the object's fields
     * otherwise.
     */
    private Promise<QueryResponse, ResourceException> retrieveReverseReferenceData(Context context,
            QueryRequest request, QueryFilter<JsonPointer> queryFilter, String refCollection,
            String refProperty, String originId, String originCollection, String originProperty,
            List<JsonPointer> requestFields, QueryResourceHandler handler) {
        QueryRequest queryRequest = copyOfQueryRequest(request).setResourcePath(refCollection)
                .setQueryFilter(queryFilter)
                .addField(requestFields.toArray(JsonPointer[]::new));

        List<JsonPointer> fields = new ArrayList<>(requestFields);
        // Adds the reverse property with a wildcard child to the fields given to the schema
        // context; the query request's own field list does not get it.
        fields.add(ptr(refProperty).child("*"));
        TypeHandler typeHandler = typeHandlerService.getHandlerFor(refCollection);
        Context relationshipContext = includeRelationshipSchemaContext(context, refCollection, fields);
        return typeHandler.handleQuery(relationshipContext, queryRequest, response -> {
                    JsonValue content = response.getContent().copy();
                    JsonValue edgeContent = buildEdgeContent(content, originId, originCollection, originProperty,
                            refProperty, refCollection);
                    // With no requested fields, only the synthetic edge is handed on, using the
                    // _id and _rev taken from the matching _refProperties.
                    if (requestFields.isEmpty()) {
                        return handler.handleResource(newResourceResponse(edgeContent.get("_id").asString(),
                                edgeContent.get("_rev").asString(), edgeContent));
                    }
                    return handler.handleResource(transformReverseQueryResponse(relationshipContext, edgeContent, content));
                });
    }

    /**
     * Builds an edge from a reference object's reverse property, with the origin as the first side
     * and the reference object as the second. The edge's _id and _rev come from the matching
     * _refProperties, and the rest of it becomes "properties". For example, content {_id:"r1",
     * members:[{_id:"u1", _refProperties:{_id:"e9", _rev:"3", note:"x"}}]} with origin "u1" gives
     * _id "e9", _rev "3", properties {note:"x"}, secondResourceId "r1" and secondPropertyName
     * "members".
     */
    @VisibleForTesting
    JsonValue buildEdgeContent(JsonValue content, String originId, String originCollection, String originProperty, String refProperty, String refCollection) {
        JsonValue originResourceRefProperties = getOriginRefProperties(content.get(refProperty), originId);
        JsonValue edgeContent = json(object());
        edgeContent.put("_id", originResourceRefProperties.get("_id"));
        edgeContent.put("_rev", originResourceRefProperties.get("_rev"));
        // _id and _rev are removed after being copied to the top level, so they do not also show
        // up under "properties".
        originResourceRefProperties.remove("_id");
        originResourceRefProperties.remove("_rev");
        edgeContent.put("properties", originResourceRefProperties);
        edgeContent.put("firstResourceCollection", originCollection);
        edgeContent.put("firstResourceId", originId);
        edgeContent.put("firstPropertyName", originProperty);
        edgeContent.put("secondResourceCollection", refCollection);
        edgeContent.put("secondResourceId", content.get("_id"));
        edgeContent.put("secondPropertyName", refProperty);
        return edgeContent;
    }

    private JsonValue getOriginRefProperties(JsonValue contentRefProperty, String originId) {
        // A single-valued reference that points at the origin gives its _refProperties directly.
        if (contentRefProperty.isMap() && originId.equals(contentRefProperty.get("_id").asString())) {
            return contentRefProperty.get("_refProperties");
        }
        // Otherwise it takes the first element whose _id equals the origin. A missing element or
        // missing _refProperties yields an empty object.
        return contentRefProperty.stream()
                .filter(value -> originId.equals(value.get("_id").asString()))
                .findFirst()
                .orElseGet(() -> json(object()))
                .get("_refProperties")
                .defaultTo(json(object()));
    }

    /**
     * Reads the referenced object by path, limited to the requested fields, and merges the result
     * into the edge.
     */
    private Promise<ResourceResponse, ResourceException> retrieveReferenceData(Context context, RelationshipResource relationship,
            List<JsonPointer> requestFields, ResourceResponse edgeResponse) {
        String refCollection = relationship.collection;
        String refId = relationship.id;

        ResourcePath refResourcePath = resourcePath(refCollection).child(refId);
        TypeHandler typeHandler = typeHandlerService.getHandlerFor(refCollection);
        Context relationshipContext = includeRelationshipSchemaContext(context, refCollection, requestFields);
        return typeHandler.handleRead(relationshipContext,
                newReadRequest(refResourcePath).addField(requestFields.toArray(JsonPointer[]::new)))
                .thenAsync(response ->
                        transformEdgeResponse(relationshipContext, edgeResponse, response.getContent()).asPromise());
    }

    /**
     * True when the plain edge query cannot answer the request. That is the case if no reverse
     * property name is known, a privilege or reference filter restricts results, fields are
     * requested, or sort keys are given.
     */
    private boolean dataRetrievalIsRequired(String reversePropertyName, QueryFilter<JsonPointer> privilegeFilter,
            QueryFilter<JsonPointer> referenceFilter, List<JsonPointer> requestFields, List<SortKey> sortKeys) {
        return reversePropertyName.isEmpty() || !alwaysTrue().equals(privilegeFilter) ||
                !alwaysTrue().equals(referenceFilter) ||
                !requestFields.isEmpty() ||
                !sortKeys.isEmpty();
    }

    /**
     * Merges the referenced object's fields into a copy of the edge content. Its _id and _rev are
     * dropped first so the edge keeps its own identity, while any other clashing key is
     * overwritten by the referenced object's value. The result carries the edge's id and revision.
     */
    private ResourceResponse transformEdgeResponse(Context context, ResourceResponse edgeResponse, JsonValue content) {
        // This must run before _rev is stripped from the top level; it works on nested field
        // values.
        setRefResourceRevOnLinkExpandedFields(context, content);
        content.remove("_id");
        content.remove("_rev");
        JsonValue mergedContent = edgeResponse.getContent().copy();
        mergedContent.asMap().putAll(content.asMap());
        return newResourceResponse(edgeResponse.getId(), edgeResponse.getRevision(), mergedContent);
    }

    /**
     * Same merge as transformEdgeResponse, but it writes into edgeContent in place and takes the
     * id and revision from that content.
     */
    private ResourceResponse transformReverseQueryResponse(Context context, JsonValue edgeContent, JsonValue content) {
        setRefResourceRevOnLinkExpandedFields(context, content);
        content.remove("_id");
        content.remove("_rev");
        edgeContent.asMap().putAll(content.asMap());
        return newResourceResponse(edgeContent.get("_id").asString(), edgeContent.get("_rev").asString(),
                edgeContent);
    }

    /**
     * Only runs when the context carries a RelationshipSchemaContext. For each requested field
     * that the schema marks as link-expanded, it copies the nested _rev into _refResourceRev.
     */
    private void setRefResourceRevOnLinkExpandedFields(Context context, JsonValue content) {
        context.as(RelationshipSchemaContext.class).ifPresent(relationshipSchemaContext -> {
            for (String field : relationshipSchemaContext.getRequestedFieldNames()) {
                if (relationshipSchemaContext.isLinkExpanded(field)) {
                    JsonValue fieldValue = content.get(field);
                    // A single linked object is updated directly; otherwise each element of the
                    // value is updated.
                    if (fieldValue.isMap()) {
                        fieldValue.put("_refResourceRev", fieldValue.get("_rev"));
                    } else {
                        fieldValue.forEach(value -> value.put("_refResourceRev", value.get("_rev")));
                    }
                }
            }
        });
    }

    /**
     * Picks the side of the edge that is not the origin: when the first side matches the origin
     * collection and id, the second side is returned, and otherwise the first.
     */
    private RelationshipResource determineRelationshipResource(OriginResourceContext context, JsonValue edgeContent) {
        RelationshipResource firstResource = getFirstRelationshipResource(edgeContent);
        return firstResource.collection.equals(context.getOriginResourceCollection())
                && firstResource.id.equals(context.getOriginResourceId()) ?
                getSecondRelationshipResource(edgeContent) : firstResource;
    }

    /**
     * Looks in the reverse map first. It falls back to the forward map when the collection has no
     * reverse entries or lacks the property, and returns null when neither map has it.
     */
    ReferenceProperty getReverseReferenceProperty(String originPath, String originProperty) {
        return ofNullable(fieldsWithReverseReference.get(originPath))
                .map(reverseReferencePropertyMap -> reverseReferencePropertyMap.get(originProperty))
                .orElseGet(() -> {
                    // The forward map may also lack the collection, so it is null-checked before
                    // the property lookup.
                    Map<String, ReferenceProperty> referencePropertyMap = fieldsWithReference.get(originPath);
                    return referencePropertyMap == null ? null : referencePropertyMap.get(originProperty);
                });
    }

    /**
     * Decorates the context with the schema recorded for this collection and the fields being
     * requested; the result is what setRefResourceRevOnLinkExpandedFields later reads.
     */
    private Context includeRelationshipSchemaContext(Context context, String path, List<JsonPointer> requestFields) {
        return RelationshipSchemaContextDecoration.addRelationshipSchemaContext(
                context, schemaMap.get(path), requestFields);
    }

    /**
     * Only _rev is requested, since the patch methods need nothing but the current revision.
     */
    private ReadRequest createReadRequestForRev(String collection, String id) {
        return Requests.newReadRequest(collection, id).addField("_rev");
    }

    /**
     * One side of a relationship, as read from edge content: its collection, id and the property
     * on it that holds the link.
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

        /**
         * True only when this collection is registered with reference properties and this property
         * is one of them.
         */
        boolean isReference() {
            return fieldsWithReference.containsKey(collection)
                    && fieldsWithReference.get(collection).containsKey(propertyName);
        }
    }
}
