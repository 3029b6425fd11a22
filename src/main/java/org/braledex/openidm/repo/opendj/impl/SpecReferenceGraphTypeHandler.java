/*
 * Wraps another TypeHandler and reshapes requests and responses around the reference fields of a
 * collection. Simple getters and action handling are forwarded unchanged. For create, delete,
 * patch, read, query and update, the request is first copied. If the context holds a
 * RelationshipSchemaContext, reference fields are added to the request and the returned content is
 * rebuilt from those references. Otherwise reference properties are stripped from the result.
 * Update reads the stored object first so that its forward references can be written back.
 * Reference reads and queries need an OriginResourceContext to prefix fields, sort keys and
 * filters for the referenced collection.
 */
package org.braledex.openidm.repo.opendj.impl;

import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.resource.Requests.copyOfCreateRequest;
import static org.braledex.json.resource.Requests.copyOfDeleteRequest;
import static org.braledex.json.resource.Requests.copyOfPatchRequest;
import static org.braledex.json.resource.Requests.copyOfUpdateRequest;
import static org.braledex.json.resource.Requests.newReadRequest;
import static org.braledex.openidm.repo.opendj.impl.GraphTypeHandlerVisitors.prefixingQueryFilterVisitor;
import static org.braledex.openidm.repo.opendj.impl.GraphTypeHandlerVisitors.refCollectionTransformer;
import static org.braledex.openidm.repo.opendj.impl.GraphTypeHandlerVisitors.refIdTransformer;
import static org.braledex.openidm.repo.opendj.impl.GraphTypeHandlerVisitors.referenceFieldQueryFilterVisitor;
import static org.braledex.openidm.repo.opendj.impl.GraphTypeHandlerVisitors.trimmingQueryFilterVisitor;
import static org.braledex.openidm.repo.opendj.impl.SpecReferenceFieldsTransformations.prefixReferenceFields;
import static org.braledex.openidm.repo.opendj.impl.SpecReferenceValueTransformations.produceReferenceAcceptedByFilterIfNecessary;
import static org.braledex.openidm.repo.opendj.impl.SpecReferenceValueTransformations.stripOutReferenceProperties;
import static org.braledex.openidm.repo.opendj.impl.SpecReferenceValueTransformations.transformReferenceResponse;
import static org.braledex.openidm.util.RelationshipUtil.ALL_FIELDS_PTR;
import static org.braledex.openidm.util.RelationshipUtil.REF_PTR;
import static org.braledex.openidm.util.promise.Promises.newResultPromise;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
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
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.SortKey;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.context.OriginResourceContext;
import org.braledex.openidm.query.QueryFilterTransformerQueryFilterVisitor;
import org.braledex.openidm.repo.util.RelationshipSchemaContext;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.Function;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.QueryFilter;
import org.braledex.util.query.QueryFilterVisitor;

/**
 * {@link TypeHandler} implementation for collections that have one or more reference fields in them.
 * This call acts like a driver for every function performed on resource that comply with the
 * spec-reference based schema contract.
 */
public class SpecReferenceGraphTypeHandler implements TypeHandler {
    /**
     * Passed to JsonPointer.head to keep only the first segment of a filter field; for example
     * "/manager/x" becomes "/manager", which names the reference property.
     */
    private static final int FIRST_POINTER = 1;

    /**
     * Non-static inner instance, so its checks read this handler's own reference properties; it is
     * only applied to query filters on the relationship-schema branch of handleQuery.
     */
    private final RelationshipQueryFilterTransformer relationshipQueryFilterTransformer =
            new RelationshipQueryFilterTransformer();

    /**
     * Resolves a collection name to its TypeHandler; used to find the handler of a reference's
     * target collection and the handler used when stripping references.
     */
    private final TypeHandlerService typeHandlerService;
    /**
     * Wrapped handler that performs every repository operation; this class only adds fields,
     * rewrites filters and reshapes results around it.
     */
    private final TypeHandler typeHandler;

    SpecReferenceGraphTypeHandler(TypeHandler typeHandler, TypeHandlerService typeHandlerService) {
        this.typeHandler = typeHandler;
        this.typeHandlerService = typeHandlerService;
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        // Actions pass straight through, with no field or response changes.
        return typeHandler.handleAction(context, request);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        // Fields are added to the request returned by copyOfCreateRequest, not to the incoming
        // request object.
        CreateRequest createRequest = copyOfCreateRequest(request);
        TypeHandler typeHandler = this.typeHandler;

        // Branch on whether the caller supplied a RelationshipSchemaContext: with one, reference
        // fields are requested and expanded; without one, the created object comes back with its
        // reference properties removed.
        return getRelationshipSchemaContext(context).map(schemaContext -> {
            // Adds the pointers computed from the schema context and reference properties, so the
            // stored reference data comes back in the response for addRequestedFieldsToResponse to
            // rebuild.
            createRequest.addField(SpecReferenceFieldsTransformations
                    .populateFieldsForRelationshipRequest(context, schemaContext, getReferenceProperties(),
                            typeHandlerService::getHandlerFor)
                    .toArray(JsonPointer[]::new));
            // The response builder needs the same context, because it reads the requested field
            // names and link expansion flags from the RelationshipSchemaContext.
            return typeHandler.handleCreate(context, createRequest).then(transformRelationshipResponse(context));
        }).orElseGet(() -> typeHandler.handleCreate(context, createRequest)
                            .then(transformRegularResponse(createRequest)));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        // Same two-branch pattern as create: the request returned by copyOfDeleteRequest gets the
        // extra reference fields before the wrapped delete runs.
        DeleteRequest deleteRequest = copyOfDeleteRequest(request);
        TypeHandler typeHandler = this.typeHandler;

        return getRelationshipSchemaContext(context).map(schemaContext -> {
            deleteRequest.addField(SpecReferenceFieldsTransformations
                    .populateFieldsForRelationshipRequest(context, schemaContext, getReferenceProperties(),
                            typeHandlerService::getHandlerFor)
                    .toArray(JsonPointer[]::new));
            return typeHandler.handleDelete(context, deleteRequest).then(transformRelationshipResponse(context));
        }).orElseGet(() -> typeHandler.handleDelete(context, deleteRequest)
                .then(transformRegularResponse(deleteRequest)));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
        PatchRequest patchRequest = copyOfPatchRequest(request);
        TypeHandler typeHandler = this.typeHandler;

        // With a schema context the patched object's reference fields are expanded; without one
        // they are stripped from the result.
        return getRelationshipSchemaContext(context).map(schemaContext -> {
            patchRequest.addField(SpecReferenceFieldsTransformations
                    .populateFieldsForRelationshipRequest(context, schemaContext, getReferenceProperties(),
                            typeHandlerService::getHandlerFor)
                    .toArray(JsonPointer[]::new));
            return typeHandler.handlePatch(context, patchRequest).then(transformRelationshipResponse(context));
        }).orElseGet(() -> typeHandler.handlePatch(context, patchRequest)
                                .then(transformRegularResponse(patchRequest)));
    }

    /**
     * Update needs two calls in order: a read of the current object, then the update built from
     * the read result in update().
     */
    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        // The read targets the same resource path as the update, so the stored reference values of
        // exactly that object are fetched.
        ReadRequest readRequest = newReadRequest(request.getResourcePath());
        // Requests every field under each reference property; for a reference named "manager" the
        // pointer is "/manager" joined with ALL_FIELDS_PTR.
        readRequest.addField(getReferenceProperties().keySet().stream()
                .map(referenceName -> JsonPointer.ptr(referenceName).concat(ALL_FIELDS_PTR))
                .collect(Collectors.toList()).toArray(JsonPointer[]::new));
        // The update's own requested fields are also read, so the read result covers what the
        // caller asked for.
        readRequest.addField(request.getFields().toArray(JsonPointer[]::new));

        // update() runs only when the read succeeds; a failed read fails the update without
        // calling the wrapped update.
        return typeHandler.handleRead(context, readRequest)
                .thenAsync(update(context, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        ReadRequest readRequest = Requests.copyOfReadRequest(request);
        TypeHandler typeHandler = this.typeHandler;

        // All non-reference properties and "_schema" are added before branching, so both branches
        // request them.
        getNonReferenceProperties().forEach(field -> readRequest.addField(field));
        readRequest.addField("_schema");
        // The reference pointers are added only when a schema context is present; the plain branch
        // relies on stripping instead.
        return getRelationshipSchemaContext(context).map(schemaContext -> {
            readRequest.addField(SpecReferenceFieldsTransformations
                    .populateFieldsForRelationshipRequest(context, schemaContext, getReferenceProperties(),
                            typeHandlerService::getHandlerFor)
                    .toArray(JsonPointer[]::new));
            return typeHandler.handleRead(context, readRequest).then(transformRelationshipResponse(context));
        }).orElseGet(() -> typeHandler.handleRead(context, readRequest)
                .then(transformRegularResponse(readRequest)));
    }

    @Override
    public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        QueryRequest queryRequest = Requests.copyOfQueryRequest(request);
        TypeHandler typeHandler = this.typeHandler;
        // As in handleRead, every non-reference property and "_schema" are requested for each
        // query result on both branches.
        getNonReferenceProperties().forEach(field -> queryRequest.addField(field));
        queryRequest.addField("_schema");
        return getRelationshipSchemaContext(context).map(schemaContext -> {
            queryRequest.addField(SpecReferenceFieldsTransformations
                    .populateFieldsForRelationshipRequest(context, schemaContext, getReferenceProperties(),
                            typeHandlerService::getHandlerFor)
                    .toArray(JsonPointer[]::new));
            // A null filter is left as is; otherwise each leaf that targets a reference property
            // is rewritten by RelationshipQueryFilterTransformer before the query runs.
            if (queryRequest.getQueryFilter() != null) {
                queryRequest.setQueryFilter(queryRequest.getQueryFilter().accept(relationshipQueryFilterTransformer,
                        null));
            }

            // Each result is rebuilt with the same id and revision, with the content reshaped by
            // addRequestedFieldsToResponse before it reaches the caller's handler; the handler's
            // boolean is returned, so it can still end the query.
            return typeHandler.handleQuery(context, queryRequest, (ResourceResponse response) -> {
                    JsonValue content = response.getContent();
                    return handler.handleResource(Responses.newResourceResponse(
                        response.getId(), response.getRevision(), addRequestedFieldsToResponse(content, context)));
            });
        }).orElseGet(() -> typeHandler.handleQuery(context, queryRequest, (ResourceResponse response) -> {
            // On this branch the content is changed in place: reference properties are removed
            // using the handler for the query's container path.
            JsonValue content = response.getContent();
            stripOutReferenceProperties(content, typeHandlerService.getHandlerFor(getResourceContainer(request
                    .getResourcePathObject())));
            return handler.handleResource(Responses.newResourceResponse(
                response.getId(), response.getRevision(), content));
        }));
    }

    @Override
    public String getRepoResource() {
        // The repo resource and the property sets below come from the wrapped handler, so this
        // wrapper sees the same reference properties it forwards.
        return typeHandler.getRepoResource();
    }

    @Override
    public Map<String, ReferenceProperty> getReferenceProperties() {
        return typeHandler.getReferenceProperties();
    }

    @Override
    public Set<String> getNonReferenceProperties() {
        return typeHandler.getNonReferenceProperties();
    }

    @Override
    public Optional<QueryFilterVisitor<QueryFilter<JsonPointer>, Void, JsonPointer>> getQueryFilterTransformer() {
        return typeHandler.getQueryFilterTransformer();
    }

    @Override
    public JsonValue transformObject(JsonValue object) {
        return typeHandler.transformObject(object);
    }

    @Override
    public Set<String> getDsExplicitProperties() {
        return typeHandler.getDsExplicitProperties();
    }

    @Override
    public QueryFilterTransformerQueryFilterVisitor<Void, JsonPointer> referenceQueryFilterTransformer() {
        return typeHandler.referenceQueryFilterTransformer();
    }

    /**
     * Reads one referenced object on behalf of an origin resource and shapes the result with the
     * origin request's fields.
     */
    @Override
    public Promise<ResourceResponse, ResourceException> readReference(Context context, ReadRequest request) {
        ReadRequest readRequest = Requests.copyOfReadRequest(request);
        TypeHandler typeHandler = this.typeHandler;
        // Without an OriginResourceContext nothing is read, and the promise holds
        // NO_OP_RESOURCE_RESPONSE.
        return getOriginResourceContext(context).map(originContext -> {
            // The origin property name selects a reference property, and that property's
            // collection picks the handler used for prefixing fields and transforming the result.
            TypeHandler referenceTypeHandler = typeHandlerService.getHandlerFor(getReferenceProperties()
                    .get(originContext.getOriginResourceProperty()).getResourceCollection());
            // The origin request's fields are rewritten against the referenced collection's
            // handler, so the fields apply to the reference's target rather than to this
            // collection.
            readRequest.addField(prefixReferenceFields(context, originContext.getRequestFields(),
                    referenceTypeHandler, typeHandlerService::getHandlerFor)
                    .toArray(JsonPointer[]::new));
            // The result is passed through transformReferenceResponse with the same origin fields
            // and target handler used to build the request.
            return typeHandler.readReference(context, readRequest).then(result -> transformReferenceResponse(context,
                    result, originContext.getRequestFields(), referenceTypeHandler, typeHandlerService::getHandlerFor));
        }).orElseGet(() -> newResultPromise(NO_OP_RESOURCE_RESPONSE));
    }

    @Override
    public Promise<QueryResponse, ResourceException> queryReference(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        // asContext is used here, not the Optional form, so this method expects an
        // OriginResourceContext in the chain.
        OriginResourceContext originResourceContext = context.asContext(OriginResourceContext.class);
        QueryRequest queryRequest = Requests.copyOfQueryRequest(request);
        TypeHandler typeHandler = this.typeHandler;
        TypeHandler referencePropertyTypeHandler = typeHandlerService
                .getHandlerFor(getReferenceProperties().get(originResourceContext.getOriginResourceProperty())
                                       .getResourceCollection());
        // The sort keys are saved before they are cleared, because they are re-added below in
        // prefixed form.
        List<SortKey> sortKeys = new ArrayList(queryRequest.getSortKeys());

        // The caller's fields and sort keys are dropped entirely; only their prefixed forms, built
        // against the referenced collection's handler, are sent to the wrapped handler.
        queryRequest.getFields().clear();
        queryRequest.getSortKeys().clear();
        queryRequest.addField(SpecReferenceFieldsTransformations.prefixReferenceFields(context,
                originResourceContext.getRequestFields(), referencePropertyTypeHandler,
                typeHandlerService::getHandlerFor).toArray(JsonPointer[]::new));
        queryRequest.addSortKey(SpecReferenceFieldsTransformations.prefixReferenceSortKeys(sortKeys,
                referencePropertyTypeHandler).toArray(SortKey[]::new));
        // A non-null filter is rewritten with the reference collection's
        // referenceQueryFilterTransformer, so filter fields match the prefixed layout.
        if (queryRequest.getQueryFilter() != null) {
            queryRequest.setQueryFilter(queryRequest.getQueryFilter()
                    .accept(referencePropertyTypeHandler.referenceQueryFilterTransformer(), null));
        }
        // Results are buffered rather than passed on as they arrive; the caller's handler sees
        // nothing until the wrapped query has produced a result.
        List<ResourceResponse> responses = new ArrayList<>();

        // responses::add always returns true, so the wrapped query never stops early; after
        // success each buffered response is transformed and handed over, and the handler's return
        // value is ignored.
        return typeHandler.queryReference(context, queryRequest, responses::add)
                .thenOnResult(result -> responses.forEach(response -> handler.handleResource(
                        SpecReferenceValueTransformations
                                .transformReferenceResponse(context, response,
                                                            originResourceContext.getRequestFields(),
                                                            referencePropertyTypeHandler,
                                                            typeHandlerService::getHandlerFor))));
    }

    @Override
    public Function<JsonPointer, JsonPointer, JsonValueException> fieldHandler(String fieldName) {
        // Field handling is whatever the wrapped handler does.
        return typeHandler.fieldHandler(fieldName);
    }

    /**
     * Returns the parent resource instance type given a resource path.
     * @param resourcePath   {@link ResourcePath} instance.
     * @return parent resource | given the id of the resource of the id itself if there is no parent
     */
    private String getResourceContainer(ResourcePath resourcePath) {
        // Paths of one or two segments are returned as they are, and longer paths lose their last
        // segment: "managed/user" stays "managed/user", while "managed/user/42" becomes
        // "managed/user".
        return resourcePath.size() < 3 ? resourcePath.toString() : resourcePath.parent().toString();
    }

    /**
     * Rewrites query filter leaves on reference properties into forms the repository can evaluate;
     * leaves on other fields are returned unchanged.
     */
    class RelationshipQueryFilterTransformer extends QueryFilterTransformerQueryFilterVisitor<Void, JsonPointer> {
        @Override
        protected QueryFilter<JsonPointer> transformFilter(JsonPointer field, QueryFilter<JsonPointer> filter) {
            // Only the first segment of the field decides whether the leaf concerns a reference
            // property.
            String referenceField = field.get(0);
            if (getReferenceProperties().containsKey(referenceField)) {
                QueryFilter<JsonPointer> edgeFilter;
                // Field is exactly the reference name followed by REF_PTR: the leaf is split into
                // a collection part and an id part, joined with AND and built from the same
                // original leaf.
                if (field.equals(field.head(FIRST_POINTER).concat(REF_PTR))) {
                    List<QueryFilter<JsonPointer>> filters = new ArrayList<>();
                    filters.add(filter.accept(refCollectionTransformer(), field.head(FIRST_POINTER)));
                    filters.add(filter.accept(refIdTransformer(), field.head(FIRST_POINTER)));
                    edgeFilter = QueryFilter.and(filters);
                } else {
                    // Any other field under the reference goes through
                    // referenceFieldQueryFilterVisitor, with the reference root as the visitor
                    // parameter.
                    edgeFilter = filter.accept(referenceFieldQueryFilterVisitor(), field.head(FIRST_POINTER));
                }

                ReferenceProperty referenceProperty = getReferenceProperties().get(referenceField);

                // The referenced collection's handler may supply its own filter transformer; with
                // none, the edge filter is returned.
                return typeHandlerService.getHandlerFor(referenceProperty.getResourceCollection())
                        .getQueryFilterTransformer()
                        .map(transformer -> {
                            // The target transformer is applied only when the edge step left the
                            // leaf equal to the original. The leaf is then trimmed, transformed
                            // for the target collection, and re-prefixed with the reference field
                            // name.
                            if (edgeFilter.equals(filter)) {
                                return edgeFilter.accept(trimmingQueryFilterVisitor(), null)
                                        .accept(transformer, null)
                                        .accept(prefixingQueryFilterVisitor(), ptr(referenceField));
                            }
                            return edgeFilter;
                        }).orElse(edgeFilter);
            }
            // Leaves whose first segment is not a reference property pass through unchanged.
            return filter;
        }
    }

    /**
     * Builds the response content for a relationship-aware request. Requested reference properties
     * are replaced with values rebuilt through their ReferenceProperty, and the rest are removed.
     */
    private JsonValue addRequestedFieldsToResponse(JsonValue content, Context context) {
        // Called only on branches where a RelationshipSchemaContext was found, so asContext can
        // expect one.
        RelationshipSchemaContext relationshipSchemaContext = context.asContext(RelationshipSchemaContext.class);
        // Works on a clone, so the content of the wrapped handler's response is not changed.
        JsonValue newContent = content.clone();
        for (Map.Entry<String, ReferenceProperty> reference : getReferenceProperties().entrySet()) {
            ReferenceProperty referenceProperty = reference.getValue();
            // Membership in the requested field names decides the case; a reference that was not
            // requested never appears in the output, even if stored.
            if (relationshipSchemaContext.getRequestedFieldNames().contains(reference.getKey())) {
                // The link-expansion flag for this reference is passed through to decide how each
                // referenced entry is produced.
                JsonValue references = collectReferencesFromEntry(context, newContent,
                                                                  referenceProperty.name,
                                                                  getReferenceProperties().get(referenceProperty.name),
                                                                  relationshipSchemaContext.isLinkExpanded(
                                                                          referenceProperty.name));
                // The collected array is wrapped by getReferenceObject, which decides the final
                // shape stored under the property name.
                newContent.put(referenceProperty.name, referenceProperty.getReferenceObject(references));
            } else {
                newContent.remove(referenceProperty.name);
            }
        }
        return newContent;
    }

    private JsonValue collectReferencesFromEntry(Context context,
                                                 JsonValue content,
                                                 String field,
                                                 ReferenceProperty referenceProperty,
                                                 boolean isLinkExpanded) {
        // Starts from an empty array; if the name lookup finds no reference property, that empty
        // array is the result.
        JsonValue references = json(array());
        if (referenceProperty == null) {
            return references;
        }
        // The property name becomes a one-segment pointer into the content, and the target
        // collection comes from the reference property.
        return processReferenceField(context, ptr(field), references, content, referenceProperty.getResourceCollection(),
                isLinkExpanded);
    }

    private JsonValue processReferenceField(Context context,
                                            JsonPointer field,
                                            JsonValue references,
                                            JsonValue content,
                                            String refCollection,
                                            boolean isLinkExpanded) {
        // Additions go to a copy, so the passed-in array is never changed and is returned as it is
        // when there is nothing to add.
        JsonValue copyOfReferences = references.copy();
        JsonValue referenceContent = content.get(field);
        // The raw value is removed from the content before processing; the caller then puts the
        // rebuilt value back under the same name.
        content.remove(field);
        // An absent or JSON null value yields the original references unchanged, typically an
        // empty array.
        if (referenceContent != null && !referenceContent.isNull()) {
            // List values are processed entry by entry; a single object is treated as one entry.
            if (referenceContent.isList()) {
                for (JsonValue referenceObj : referenceContent) {
                    // Each entry is copied before transformation, so the raw stored entries are
                    // not altered.
                    JsonValue target = produceReferenceAcceptedByFilterIfNecessary(context, referenceObj.copy(), refCollection,
                                                                              isLinkExpanded, typeHandlerService::getHandlerFor);
                    // A null result means the entry was not accepted and is left out; for example,
                    // three stored entries with one rejected give an array of two.
                    if (null != target) {
                        copyOfReferences.add(target);
                    }
                }
                return copyOfReferences;
            } else {
                // The single-object case appends the transformed value without the null check used
                // for lists.
                return copyOfReferences.add(
                        produceReferenceAcceptedByFilterIfNecessary(context, referenceContent.copy(), refCollection,
                                                                    isLinkExpanded, typeHandlerService::getHandlerFor));
            }
        }
        return references;
    }

    /**
     * Decorates a result of performing a operation and adds requested fields.
     *
     * @param context valid context for the request.
     * @return {@link Function} for transforming relationship response.
     */
    private Function<ResourceResponse, ResourceResponse, ResourceException> transformRelationshipResponse(Context
                                                                                                                  context) {
        // A new response keeps the id and revision of the wrapped handler's result and carries
        // only the rebuilt content.
        return (result) -> {
            ResourceResponse response = (ResourceResponse) result;
            JsonValue content = response.getContent();
            return Responses.newResourceResponse(
                response.getId(), response.getRevision(), addRequestedFieldsToResponse(content, context));
        };
    }

    /**
     * Decorates a result from a operation on an object or resource, by stripping out
     * reference properties.
     *
     * @param request request context for the operation.
     * @return {@link Function} for decorating the result from the operation
     */
    private Function<ResourceResponse, ResourceResponse, ResourceException> transformRegularResponse(Request
                                                                                                       request) {
        // Unlike the relationship path, the original content object is changed in place and reused
        // in the new response.
        return (result) -> {
            ResourceResponse response = (ResourceResponse) result;
            JsonValue content = response.getContent();
            // The handler is chosen from the request's own resource path, reduced by
            // getResourceContainer to its collection.
            stripOutReferenceProperties(content, typeHandlerService.getHandlerFor(getResourceContainer(request
                    .getResourcePathObject())));
            return Responses.newResourceResponse(
                response.getId(), response.getRevision(), content);
        };
    }

    /**
     * Optional lookup; its presence chooses between the relationship and the plain path in every
     * operation above.
     */
    private Optional<RelationshipSchemaContext> getRelationshipSchemaContext(Context context) {
        return context.as(RelationshipSchemaContext.class);
    }

    private Optional<OriginResourceContext> getOriginResourceContext(Context context) {
        return context.as(OriginResourceContext.class);
    }

    /**
     * Completes handleUpdate from the stored object that handleRead returned.
     */
    private AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> update(Context context,
            UpdateRequest request) {
        return (result) -> {
            ResourceResponse response = (ResourceResponse) result;
            // Each run starts from the request returned by copyOfUpdateRequest, so the caller's
            // request content is not changed by the merge below.
            UpdateRequest updateRequest = copyOfUpdateRequest(request);
            TypeHandler typeHandler = this.typeHandler;

            getReferenceProperties().entrySet().forEach(reference -> {
                ReferenceProperty referenceProperty = reference.getValue();
                // Reverse references are skipped and keep whatever the update body holds.
                if (!referenceProperty.isReverseReference) {
                    // Only forward references that exist and are not null in the stored object are
                    // copied. A stored value overwrites any value for the same property in the
                    // update body.
                    if (response.getContent().isDefined(referenceProperty.name)
                            &&
                            response.getContent().get(referenceProperty.name).isNotNull()) {
                        updateRequest.getContent().put(referenceProperty.name,
                                                       response.getContent().get(referenceProperty.name));
                    }
                }
            });

            // Same branching as the other writes: with a schema context the updated object's
            // reference fields are requested and expanded; otherwise they are stripped.
            return getRelationshipSchemaContext(context).map(schemaContext -> {
                updateRequest.addField(SpecReferenceFieldsTransformations
                        .populateFieldsForRelationshipRequest(context, schemaContext, getReferenceProperties(),
                                typeHandlerService::getHandlerFor)
                        .toArray(JsonPointer[]::new));
                return typeHandler.handleUpdate(context, updateRequest).then(transformRelationshipResponse(context));
            }).orElseGet(() -> typeHandler.handleUpdate(context, updateRequest)
                    .then(transformRegularResponse(updateRequest)));
        };
    }
}
