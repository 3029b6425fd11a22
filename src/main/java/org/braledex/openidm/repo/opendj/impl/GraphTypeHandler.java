/*
 * Decorates a delegate TypeHandler so that resources stored with raw reference fields come back as
 * reference objects, and so that query filters on reference properties are rewritten for the
 * store. Create, delete, patch, read and query each copy the request and then take one of two
 * paths. The path depends on whether the context carries a RelationshipSchemaContext. With it,
 * fields for each requested reference property are added to the request and the delegate's result
 * is rebuilt by addRequestedFieldsToResponse. Without it, raw reference fields are only stripped
 * from the result. Updates first read the stored resource, then carry its forward reference values
 * into the write, which is dispatched the same two ways.
 */
package org.braledex.openidm.repo.opendj.impl;

import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.ResourcePath.resourcePath;
import static org.braledex.json.resource.Responses.newResourceResponse;
import static org.braledex.openidm.context.PrivilegeContext.getCombinedPrivilegeFiltersByPath;
import static org.braledex.openidm.repo.opendj.impl.GraphTypeHandlerVisitors.edgeQueryFilterVisitor;
import static org.braledex.openidm.repo.opendj.impl.GraphTypeHandlerVisitors.prefixingQueryFilterVisitor;
import static org.braledex.openidm.repo.opendj.impl.GraphTypeHandlerVisitors.refCollectionTransformer;
import static org.braledex.openidm.repo.opendj.impl.GraphTypeHandlerVisitors.refIdTransformer;
import static org.braledex.openidm.repo.opendj.impl.GraphTypeHandlerVisitors.trimmingQueryFilterVisitor;
import static org.braledex.openidm.repo.opendj.impl.ReferenceUtils.REFERENCE_OBJ_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REF_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REPO_FIELD_FIRST_RESOURCE_COLLECTION_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REPO_FIELD_FIRST_RESOURCE_ID_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REPO_FIELD_SECOND_RESOURCE_COLLECTION_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REPO_FIELD_SECOND_RESOURCE_ID_PTR;
import static org.braledex.util.query.JsonValueFilterVisitor.jsonValueFilterVisitor;
import static org.braledex.util.query.QueryFilter.or;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.query.QueryFilterTransformerQueryFilterVisitor;
import org.braledex.openidm.repo.util.RelationshipSchemaContext;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.Function;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.QueryFilter;
import org.braledex.util.query.QueryFilterVisitor;

/**
 * A TypeHandler decorator which adds reference capabilities (reading, querying as well as writing
 * resources having references to other resources) of a given delegate TypeHandler.
 */
public class GraphTypeHandler implements TypeHandler {

    /**
     * Prefix length given to head() in the filter transformer, so head(FIRST_POINTER) keeps only
     * the property name segment; for example 'roles/_ref' gives 'roles'.
     */
    private static final int FIRST_POINTER = 1;
    /**
     * Resolves the handler of any collection named by a reference. That handler supplies its
     * reference properties for stripping, its transformObject for privilege filtering and its
     * query filter transformer for rewriting queries.
     */
    private TypeHandlerService typeHandlerService;
    /**
     * Delegate that performs the actual repository operations; every request handler method ends
     * in a call to it.
     */
    private TypeHandler typeHandler;

    GraphTypeHandler(final TypeHandler typeHandler, final TypeHandlerService typeHandlerService) {
        this.typeHandler = typeHandler;
        this.typeHandlerService = typeHandlerService;
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        // Actions pass through untouched: no fields are added and the response is not rebuilt.
        return typeHandler.handleAction(context, request);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        // Works on a copy because populateFieldsInRequest adds fields, and those additions belong
        // to the copy rather than to the caller's request object.
        CreateRequest createRequest = Requests.copyOfCreateRequest(request);
        // The presence of a RelationshipSchemaContext picks the path. With it, requested reference
        // fields are added and the response is rebuilt into reference objects. Without it, the
        // regular transform strips raw reference properties from the result.
        return getRelationshipSchemaContext(context)
                .map(schemaContext -> {
                    populateFieldsInRequest(schemaContext, createRequest);
                    return typeHandler.handleCreate(context, createRequest)
                            .then(transformRelationshipResponse(context));
                })
                .orElseGet(() -> typeHandler.handleCreate(context, createRequest)
                        .then(transformRegularResponse(createRequest)));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        // Same two-path handling as create, so the resource returned by a delete has its reference
        // fields resolved or stripped like any other response.
        DeleteRequest deleteRequest = Requests.copyOfDeleteRequest(request);
        return getRelationshipSchemaContext(context)
                .map(schemaContext -> {
                    populateFieldsInRequest(schemaContext, deleteRequest);
                    return typeHandler.handleDelete(context, deleteRequest)
                            .then(transformRelationshipResponse(context));
                }).orElseGet(() -> typeHandler.handleDelete(context, deleteRequest)
                        .then(transformRegularResponse(deleteRequest)));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
        // Patch follows the create pattern: the copied request gets any reference fields added,
        // and the patched resource is transformed on the way back.
        PatchRequest patchRequest = Requests.copyOfPatchRequest(request);
        return getRelationshipSchemaContext(context)
                .map(schemaContext -> {
                    populateFieldsInRequest(schemaContext, patchRequest);
                    return typeHandler.handlePatch(context, patchRequest)
                            .then(transformRelationshipResponse(context));
                }).orElseGet(() -> typeHandler.handlePatch(context, patchRequest)
                        .then(transformRegularResponse(patchRequest)));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        // Reads the current stored resource by path first; the real update is built and sent in
        // update() only after that read succeeds, so a failed read fails the update without
        // reaching the delegate's update.
        return typeHandler.handleRead(context, Requests.newReadRequest(request.getResourcePath()))
                .thenAsync(update(context, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        ReadRequest readRequest = Requests.copyOfReadRequest(request);
        // request all non reference properties as well as the schema field:
        for (String field : getNonReferenceProperties()) {
            readRequest.addField(field);
        }
        readRequest.addField("_schema");
        return getRelationshipSchemaContext(context)
                .map(schemaContext -> {
                    populateFieldsInRequest(schemaContext, readRequest);
                    return typeHandler.handleRead(context, readRequest)
                            .then(transformRelationshipResponse(context));
                }).orElseGet(() -> typeHandler.handleRead(context, readRequest)
                        .then(transformRegularResponse(readRequest)));
    }

    @Override
    public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        // Same field setup as read, so each query result carries all plain properties and _schema.
        QueryRequest queryRequest = Requests.copyOfQueryRequest(request);
        // request all non reference properties as well as the schema field:
        for (String field : getNonReferenceProperties()) {
            queryRequest.addField(field);
        }
        queryRequest.addField("_schema");
        return getRelationshipSchemaContext(context)
                .map(schemaContext -> {
                    populateFieldsInRequest(schemaContext, queryRequest);
                    // Only a present filter is rewritten. Clauses on reference properties become
                    // edge and target-resource clauses through referenceQueryFilterTransformer;
                    // other clauses stay as given.
                    if (queryRequest.getQueryFilter() != null) {
                        queryRequest.setQueryFilter(queryRequest.getQueryFilter()
                                .accept(referenceQueryFilterTransformer, null));
                    }
                    // Each result is rebuilt with its id and revision kept before it reaches the
                    // caller's handler. The handler's boolean result is handed back to the
                    // delegate unchanged.
                    return typeHandler.handleQuery(context, queryRequest, response -> {
                        JsonValue content = response.getContent();
                        return handler.handleResource(newResourceResponse(response.getId(), response.getRevision(),
                                addRequestedFieldsToResponse(content, context)));
                    });
                }).orElseGet(() -> typeHandler.handleQuery(context, queryRequest, response -> {
                    JsonValue content = response.getContent();
                    // Uses the original request's path, which is the same as the copy's. The
                    // derived container picks the handler whose reference properties are removed
                    // from each result.
                    stripOutReferenceProperties(getResourceContainer(request.getResourcePathObject()), content);
                    return handler.handleResource(newResourceResponse(response.getId(), response.getRevision(),
                            content));
                }));
    }

    /**
     * {@inheritDoc}
     * Delegated to the delegate type handler.
     */
    @Override
    public String getRepoResource() {
        return typeHandler.getRepoResource();
    }

    @Override
    public Map<String, ReferenceProperty> getReferenceProperties() {
        // Reference property definitions keyed by property name. This decorator consults them for
        // every request, response and filter it rewrites.
        return typeHandler.getReferenceProperties();
    }

    @Override
    public Set<String> getNonReferenceProperties() {
        // Read and query add each of these names as an explicit field.
        return typeHandler.getNonReferenceProperties();
    }

    @Override
    public Optional<QueryFilterVisitor<QueryFilter<JsonPointer>, Void, JsonPointer>> getQueryFilterTransformer() {
        // The delegate's own transformer is returned here. This class rewrites its own filters
        // with referenceQueryFilterTransformer and reads the transformers of referenced
        // collections through typeHandlerService.
        return typeHandler.getQueryFilterTransformer();
    }

    @Override
    public JsonValue transformObject(JsonValue object) {
        return typeHandler.transformObject(object);
    }

    /**
     * Maps a request path to the collection whose handler strips reference properties. Paths with
     * fewer than three segments are taken as the collection itself; longer ones drop their last
     * segment. For example, 'managed/user' stays 'managed/user' and 'managed/user/42' becomes
     * 'managed/user'.
     */
    private String getResourceContainer(ResourcePath resourcePath) {
        return resourcePath.size() < 3 ? resourcePath.toString() : resourcePath.parent().toString();
    }

    /**
     * Adds request fields for each name the schema context asks for. Names that are not reference
     * properties of this type look up null, and the callee skips them.
     */
    private void populateFieldsInRequest(RelationshipSchemaContext relationshipSchemaContext, Request request) {
        for (String field : relationshipSchemaContext.getRequestedFieldNames()) {
            addLinkExpandedReferenceFieldsToRequest(getReferenceProperties().get(field), request);
        }
    }

    private void addLinkExpandedReferenceFieldsToRequest(ReferenceProperty referenceProperty, Request request) {
        if (referenceProperty == null) {
            return;
        }
        // A property that points into several collections is stored as one raw field per
        // collection, so each collection-typed name is requested. A single-collection property
        // uses its own name.
        for (Map.Entry<String, String> referredToObject : referenceProperty.referredToObjects.entrySet()) {
            String field = referenceProperty.hasMultipleResourceCollections()
                    ? ReferenceUtils.createCollectionTypePropertyName(referenceProperty.name, referredToObject.getKey())
                    : referenceProperty.name;
            // The field is requested together with its REFERENCE_OBJ_PTR sub-path so the delegate
            // also returns the sub-values needed to build the reference object.
            request.addField(field);
            // add sub-values required to construct reference object:
            request.addField(JsonPointer.ptr(field).concat(REFERENCE_OBJ_PTR));
        }
    }

    /**
     * Transforms DS data to IDM data, resolving temporary object reference notation to reference notation and
     * transforming raw reference property fields to reference object property fields whenever those fields have been
     * requested via 'fields' query parameter. Removes reference properties that have not been requested in field
     * parameter, leaves unchanged all non reference property fields.
     *
     * @param content the DS content to process.
     * @param context the context holding the {@link RelationshipSchemaContext}.
     * @return a copy of the DS content with transformed reference properties.
     */
    private JsonValue addRequestedFieldsToResponse(JsonValue content, Context context) {
        // Expects the context to be present. Callers reach this method only on the path where
        // getRelationshipSchemaContext found it.
        final RelationshipSchemaContext relationshipSchemaContext =
                context.asContext(RelationshipSchemaContext.class);
        // The result is built in a clone; the top-level removals and puts below act on the clone.
        JsonValue newContent = content.clone();
        for (Map.Entry<String, ReferenceProperty> reference : getReferenceProperties().entrySet()) {
            final ReferenceProperty referenceProperty = reference.getValue();
            // A reference property not named in the requested fields is dropped from the result
            // entirely, including every collection-typed raw field of a multi-collection property,
            // and the loop moves on.
            if (!relationshipSchemaContext.getRequestedFieldNames().contains(reference.getKey())) {
                if (referenceProperty.hasMultipleResourceCollections()) {
                    referenceProperty.referredToObjects.keySet().forEach(
                            collection -> newContent.remove(ReferenceUtils.createCollectionTypePropertyName(
                                    referenceProperty.name, collection)));
                } else {
                    newContent.remove(referenceProperty.name);
                }
                continue;
            }
            // For a requested property, the raw fields are gathered into one array of IDM
            // references. getReferenceObject turns that array into the value stored under the
            // plain property name.
            final JsonValue references =
                    collectReferencesFromEntry(context, newContent, referenceProperty.name,
                            getReferenceProperties().get(referenceProperty.name),
                            relationshipSchemaContext.isLinkExpanded(referenceProperty.name));
            newContent.put(referenceProperty.name, referenceProperty.getReferenceObject(references));
        }
        return newContent;
    }

    /**
     * Merges the references from every raw field of one property into a single array; a null
     * property yields an empty array. For a property referring to two collections, both
     * collection-typed fields are read in turn and their entries appended to the same array.
     */
    private JsonValue collectReferencesFromEntry(Context context, JsonValue content, String field,
            ReferenceProperty referenceProperty, boolean isLinkExpanded) {
        final JsonValue references = json(array());
        if (referenceProperty == null) {
            return references;
        }
        for (String referredToResourceCollection : referenceProperty.referredToObjects.keySet()) {
            // in case the resource matches multiple type configs the property needs to have a prefix:
            final String property = referenceProperty.hasMultipleResourceCollections()
                    ? ReferenceUtils.createCollectionTypePropertyName(field, referredToResourceCollection) : field;
            processReferenceField(context, ptr(property), referredToResourceCollection, references, content,
                    isLinkExpanded, referenceProperty);
        }
        return references;
    }

    /**
     * Reads one raw field and removes it from content before translating, so the raw form never
     * reaches the result, even when it is null or every entry is filtered out. A list is handled
     * entry by entry and a single value as one entry. Each accepted entry is translated and its
     * references appended to the shared array.
     */
    private void processReferenceField(Context context, JsonPointer field, String referredToResourceCollection,
            JsonValue references, JsonValue content, boolean isLinkExpanded, ReferenceProperty referenceProperty) {
        final JsonValue referenceContent = content.get(field);
        content.remove(field);
        if (referenceContent == null || referenceContent.isNull()) {
            return;
        }
        if (referenceContent.isList()) {
            referenceContent.stream()
                    .filter(acceptedByFilterIfNecessary(context, referredToResourceCollection))
                    .forEach(reference -> {
                        JsonValue entries =
                                translateRepoEntryToIdmEntry(reference, referredToResourceCollection, isLinkExpanded,
                                        referenceProperty, content);
                        entries.forEach(references::add);
                    });
        } else {
            if (acceptedByFilterIfNecessary(context, referredToResourceCollection).test(referenceContent)) {
                JsonValue entries = translateRepoEntryToIdmEntry(referenceContent, referredToResourceCollection,
                        isLinkExpanded, referenceProperty, content);
                entries.forEach(references::add);
            }
        }
    }

    /**
     * Builds the test that decides which referenced resources the caller may see, from the
     * combined privilege filter for the referred collection. The filter is fetched once, when the
     * predicate is made, not per reference. Any filter other than the two constants is evaluated
     * against the reference after the target collection's handler has applied transformObject to
     * it.
     */
    @VisibleForTesting
    Predicate<JsonValue> acceptedByFilterIfNecessary(Context context, String referredToResourceCollection) {
        QueryFilter<JsonPointer> filter = getCombinedPrivilegeFiltersByPath(context, referredToResourceCollection);
        return reference -> {
            // An always-true filter accepts every reference and an always-false one rejects every
            // reference, without evaluating anything. The expression yields true only for
            // alwaysTrue, so one comparison covers both constants.
            return (QueryFilter.alwaysTrue().equals(filter) || QueryFilter.alwaysFalse().equals(filter))
                ? QueryFilter.alwaysTrue().equals(filter)
                : (Boolean) filter.accept(jsonValueFilterVisitor(),
                        typeHandlerService.getHandlerFor(referredToResourceCollection)
                        .transformObject(reference));
        };
    }

    /**
     * Turns one raw reference entry into IDM reference objects. Edge data under _refObject, when
     * present, is converted by processEdgeFromDS, which aims _ref at the other end of the edge.
     * Without it, _ref is built from the referred collection and the entry's _id. At most one edge
     * object is gathered, so the returned array always holds exactly one entry.
     */
    private JsonValue translateRepoEntryToIdmEntry(JsonValue entry, String referredToResourceCollection,
            boolean isLinkExpanded, ReferenceProperty referenceProperty, JsonValue content) {
        final String originResourceCollection = typeHandler.getRepoResource();
        // The origin collection, id and property identify this side of the edge for
        // processEdgeFromDS. Content still holds _id here because only the reference field was
        // removed from it.
        final String originResourceId = content.get("_id").asString();
        final String originPropertyName = referenceProperty.name;

        final List<JsonValue> refObjs = new ArrayList<>();
        if (entry.get("_refObject").isNotNull()) {
            refObjs.add(entry.get("_refObject"));
        }
        // create relationship objects
        List<JsonValue> relationshipObjects = new ArrayList<>();
        for (JsonValue refObj : refObjs) {
            relationshipObjects.add(processEdgeFromDS(refObj, originResourceCollection, originResourceId, originPropertyName));
        }

        // Edge data is removed before the entry is copied into the result. The referenced
        // resource's own reference fields are then stripped using its collection's handler.
        entry.remove("_refObject");
        // strip out reference properties
        stripOutReferenceProperties(referredToResourceCollection, entry);

        // The id is read before clearing, because an entry that is not link expanded keeps nothing
        // of the referenced resource except the reference fields added below.
        String refId = entry.get("_id").asString();
        if (!isLinkExpanded) {
            entry.clear();
        }
        // moving fullobject to the top level if link expanded reference
        if (entry.isDefined("fullobject") && entry.get("fullobject").isNotNull()) {
            entry.asMap().putAll(entry.get("fullobject").asMap());
            entry.remove("fullobject");
        }
        entry.remove("_schema");

        JsonValue entries = json(array());
        if (relationshipObjects.isEmpty()) {
            JsonValue newEntry = entry.clone();
            // For the referred collection 'managed/role' and id 'r1', this gives _ref
            // 'managed/role/r1'.
            newEntry.put("_ref", resourcePath(referredToResourceCollection).child(refId).toString());
            newEntry.put("_refResourceId", refId);
            newEntry.put("_refResourceCollection", referredToResourceCollection);
            entries.add(newEntry);
        } else {
            for (JsonValue relationshipObject : relationshipObjects) {
                JsonValue newEntry = entry.clone();
                // The edge fields _ref, _refResourceCollection, _refResourceId and _refProperties
                // overwrite any same-named keys left in the entry.
                newEntry.asMap().putAll(relationshipObject.asMap());
                entries.add(newEntry);
            }
        }
        return entries;
    }

    /**
     * Removes, in place, every raw reference field defined by the given collection's handler,
     * including each collection-typed name of a multi-collection property; absent fields are
     * skipped.
     */
    private void stripOutReferenceProperties(String resourceCollection, JsonValue entry) {
        TypeHandler typeHandler = typeHandlerService.getHandlerFor(resourceCollection);
        for (ReferenceProperty property : typeHandler.getReferenceProperties().values()) {
            if (property.hasMultipleResourceCollections()) {
                property.referredToObjects.keySet().forEach(collection -> {
                    String propName = ReferenceUtils.createCollectionTypePropertyName(property.name, collection);
                    if (entry.isDefined(propName)) {
                        entry.remove(propName);
                    }
                });
            } else if (entry.isDefined(property.name)) {
                entry.remove(property.name);
            }
        }
    }

    /**
     * Converts a stored edge into an IDM reference that points at whichever end of the edge is not
     * the origin. _refProperties starts with the edge's _id and _rev, and stored properties are
     * put on top, so a stored property named _id or _rev replaces them.
     */
    private JsonValue processEdgeFromDS(JsonValue edgeObj, String originResourceCollection,
            String originResourceId, String originPropertyName) {

        JsonValue edgeJson;
        Map<String, Object> refProperties = object(
                field("_id", edgeObj.get("_id")),
                field("_rev", edgeObj.get("_rev")));
        if (edgeObj.get("properties").isNotNull()) {
            refProperties.putAll(edgeObj.get("properties").asMap());
        }

        // When the origin is reported as the second resource, the reference points to the first
        // resource. Otherwise it points to the second: for example, an edge whose second resource
        // is collection 'managed/role' with id 'r1' yields _ref 'managed/role/r1'.
        if (ReferenceUtils.isReferenceSecondResource(edgeObj, originResourceCollection, originResourceId,
                originPropertyName)) {
            edgeJson = json(object(
                    field("_ref",
                            resourcePath(edgeObj.get(REPO_FIELD_FIRST_RESOURCE_COLLECTION_PTR).asString())
                                    .child(edgeObj.get(REPO_FIELD_FIRST_RESOURCE_ID_PTR).asString()).toString()),
                    field("_refResourceCollection", edgeObj.get(REPO_FIELD_FIRST_RESOURCE_COLLECTION_PTR).asString()),
                    field("_refResourceId", edgeObj.get(REPO_FIELD_FIRST_RESOURCE_ID_PTR).asString()),
                    field("_refProperties", refProperties)));
        } else {
            edgeJson = json(object(
                    field("_ref",
                            resourcePath(edgeObj.get(REPO_FIELD_SECOND_RESOURCE_COLLECTION_PTR).asString())
                                    .child(edgeObj.get(REPO_FIELD_SECOND_RESOURCE_ID_PTR).asString()).toString()),
                    field("_refResourceCollection", edgeObj.get(REPO_FIELD_SECOND_RESOURCE_COLLECTION_PTR).asString()),
                    field("_refResourceId", edgeObj.get(REPO_FIELD_SECOND_RESOURCE_ID_PTR).asString()),
                    field("_refProperties", refProperties)));
        }
        return edgeJson;
    }

    /**
     * Rewrites each filter leaf whose first pointer segment names a reference property of this
     * type; clauses on other fields come back unchanged. The clause first becomes an edge filter.
     * For each referred collection, that filter is trimmed, passed through the collection's query
     * filter transformer and re-prefixed with the property's field name. The per-collection
     * filters are combined with or, so a match through any collection selects the resource.
     */
    private final QueryFilterTransformerQueryFilterVisitor<Void, JsonPointer> referenceQueryFilterTransformer =
            new QueryFilterTransformerQueryFilterVisitor<Void, JsonPointer>() {
                @Override
                public QueryFilter<JsonPointer> transformFilter(final JsonPointer field,
                        final QueryFilter<JsonPointer> filter) {
                    // separating possible reference fields from normal:
                    final String referenceField = field.get(0);
                    if (getReferenceProperties().containsKey(referenceField)) {

                        // check filter field:
                        QueryFilter<JsonPointer> edgeFilter;
                        // A clause on exactly the property name followed by REF_PTR targets the
                        // whole reference. It is split into a collection test and an id test, and
                        // both must hold.
                        if (field.equals(field.head(FIRST_POINTER).concat(REF_PTR))) {
                            // the filter is "referenceProperty/_ref eq ..." so all reference fields have to be checked
                            // via the edge filter:
                            List<QueryFilter<JsonPointer>> filters = new ArrayList<>();
                            filters.add(filter.accept(refCollectionTransformer(), field.head(FIRST_POINTER)));
                            filters.add(filter.accept(refIdTransformer(), field.head(FIRST_POINTER)));
                            edgeFilter = QueryFilter.and(filters);
                        } else {
                            // any other reference sub-field is checked via the edge filter:
                            edgeFilter = filter.accept(edgeQueryFilterVisitor(), field.head(FIRST_POINTER));
                        }

                        // making the list of referenced repo resource related queries:
                        ReferenceProperty referenceProperty = getReferenceProperties().get(referenceField);
                        // A collection whose handler has no transformer contributes the edge
                        // filter unchanged. Prefixing uses the collection-typed field name when
                        // the property spans several collections, so each alternative tests the
                        // matching raw field.
                        List<QueryFilter<JsonPointer>> queryFilters = referenceProperty.referredToObjects.keySet()
                                .stream()
                                .map(resourceCollection ->
                                        typeHandlerService.getHandlerFor(resourceCollection).getQueryFilterTransformer()
                                                .map(transformer -> edgeFilter
                                                        .accept(trimmingQueryFilterVisitor(), null)
                                                        .accept(transformer, null)
                                                        .accept(prefixingQueryFilterVisitor(),
                                                                referenceProperty.hasMultipleResourceCollections()
                                                                        ? ptr(ReferenceUtils.createCollectionTypePropertyName(
                                                                                referenceField, resourceCollection))
                                                                        : ptr(referenceField))
                                                ).orElse(edgeFilter)
                                ).collect(Collectors.toList());
                        // For a property referring to two collections, the clause becomes two
                        // alternatives joined here; with one collection, the or holds a single
                        // filter.
                        return or(queryFilters);
                    }
                    return filter;
                }
            };

    /**
     * Response mapping for the relationship path. It keeps id and revision and replaces the
     * content with the result of addRequestedFieldsToResponse, so the RelationshipSchemaContext
     * must be in the context.
     */
    private Function<ResourceResponse, ResourceResponse, ResourceException> transformRelationshipResponse(
            Context context) {
        return response -> {
            JsonValue content = response.getContent();
            return newResourceResponse(response.getId(), response.getRevision(),
                    addRequestedFieldsToResponse(content, context));
        };
    }

    /**
     * Response mapping for the plain path. It strips raw reference fields from the content in
     * place, using the handler of the collection derived from the request's path, and keeps id and
     * revision.
     */
    private Function<ResourceResponse, ResourceResponse, ResourceException> transformRegularResponse(Request request) {
        return response -> {
            JsonValue content = response.getContent();
            stripOutReferenceProperties(getResourceContainer(request.getResourcePathObject()), content);
            return newResourceResponse(response.getId(), response.getRevision(), content);
        };
    }

    /**
     * An empty result selects the plain path in every request handler method.
     */
    private Optional<RelationshipSchemaContext> getRelationshipSchemaContext(Context context) {
        return context.as(RelationshipSchemaContext.class);
    }

    /**
     * Runs once the current resource has been read. Reverse reference properties are skipped. For
     * each other reference property, each stored, non-null raw value is put into the update
     * content, replacing whatever the request held for that field, so the delegate writes back the
     * stored reference data. A stored field that is absent or null leaves the request's value as
     * sent.
     */
    private AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> update(Context context,
            UpdateRequest request) {
        return response -> {
            UpdateRequest updateRequest = Requests.copyOfUpdateRequest(request);
            for (Map.Entry<String, ReferenceProperty> reference : getReferenceProperties().entrySet()) {
                final ReferenceProperty referenceProperty = reference.getValue();
                if (referenceProperty.isReverseReference) {
                    continue;
                }
                if (referenceProperty.hasMultipleResourceCollections()) {
                   referenceProperty.referredToObjects.keySet().forEach(collection -> {
                       String field =
                               ReferenceUtils.createCollectionTypePropertyName(referenceProperty.name, collection);
                       if (response.getContent().isDefined(field)
                               && response.getContent().get(field).isNotNull()) {
                           updateRequest.getContent().put(field, response.getContent().get(field));
                       }
                   });
                } else if (response.getContent().isDefined(referenceProperty.name)
                        && response.getContent().get(referenceProperty.name).isNotNull()) {
                    updateRequest.getContent().put(referenceProperty.name,
                            response.getContent().get(referenceProperty.name));
                }
            }
            // The amended request then goes through the usual two-path dispatch, with the
            // relationship path adding requested reference fields first.
            return getRelationshipSchemaContext(context)
                    .map(schemaContext -> {
                        populateFieldsInRequest(schemaContext, updateRequest);
                        return typeHandler.handleUpdate(context, updateRequest)
                                .then(transformRelationshipResponse(context));
                    }).orElseGet(() -> typeHandler.handleUpdate(context, updateRequest)
                            .then(transformRegularResponse(updateRequest)));
        };
    }
}
