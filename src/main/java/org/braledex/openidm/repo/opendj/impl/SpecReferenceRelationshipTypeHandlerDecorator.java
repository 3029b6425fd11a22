package org.braledex.openidm.repo.opendj.impl;

import java.util.Optional;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.context.OriginResourceContext;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.Promise;

/**
 * The spec-reference handler of the relationships. A relationship written through one object's reference property
 * (an {@link OriginResourceContext} naming a property that {@link SpecReferenceHandler} knows) is that reference
 * alone, stored on the vertex; its reads, queries and deletes go to the reference. Any other relationship is stored
 * in the relationships collection, with the reference kept in step on the vertex that stores it. The references
 * fill in the edges' fields, as the repository hints tell the layers above.
 */
class SpecReferenceRelationshipTypeHandlerDecorator extends AbstractRelationshipTypeHandlerDecorator {

    private final SpecReferenceHandler referenceHandler;
    private final DSRepoHints repoHints;

    SpecReferenceRelationshipTypeHandlerDecorator(JsonValue resourceMappings, TypeHandlerService typeHandlerService,
            TypeHandler delegate, DSRepoHints repoHints) {
        super(delegate);
        this.referenceHandler = new SpecReferenceHandler(resourceMappings, typeHandlerService);
        this.repoHints = repoHints;
    }

    @Override
    Promise<ResourceResponse, ResourceException> link(Context context, ResourceResponse relationship) {
        // Keeps the reference on the vertex in step when a relationship is stored in the
        // relationships collection.
        return referenceHandler.createReferenceFromRelationshipsOu(context, relationship);
    }

    @Override
    Promise<ResourceResponse, ResourceException> unlink(Context context, ResourceResponse relationship) {
        return referenceHandler.deleteReferenceFromRelationshipsOu(context, relationship);
    }

    /**
     * Runs on a failure and writes the reference again.
     */
    @Override
    AsyncFunction<ResourceException, ResourceResponse, ResourceException> relink(Context context,
            ResourceResponse relationship) {
        return referenceHandler.recreateReference(context, relationship);
    }

    /** The origin of a request on a reference property, when the references answer for the edges. */
    private Optional<OriginResourceContext> referenceOrigin(Context context) {
        // Edge fields can be augmented only from the relationships collection, so such requests
        // and those on properties that are not references go on to it.
        return context.as(OriginResourceContext.class)
                .filter(origin -> !repoHints.isEdgeFieldAugmentationRequired(context))
                .filter(origin -> property(origin) != null);
    }

    /**
     * Null when the origin's property is not a reference property of its collection;
     * referenceOrigin relies on this.
     */
    private ReferenceProperty property(OriginResourceContext origin) {
        return referenceHandler.getReferenceProperty(origin.getOriginResourceCollection(),
                origin.getOriginResourceProperty());
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        // Create and delete fall back to the superclass so the reference is kept in step; reads
        // and queries change nothing and go straight to the delegate.
        return referenceOrigin(context)
                .map(origin -> referenceHandler.createReference(context, origin, property(origin),
                        request.getNewResourceId(), request.getContent()))
                .orElseGet(() -> super.handleCreate(context, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        return referenceOrigin(context)
                .map(origin -> readReference(context, origin, request.getResourcePathObject()))
                .orElseGet(() -> delegate.handleRead(context, request));
    }

    private Promise<ResourceResponse, ResourceException> readReference(Context context, OriginResourceContext origin,
            ResourcePath path) {
        return referenceHandler.readReference(context, path, origin.getOriginResourceCollection(),
                origin.getOriginResourceId(), property(origin));
    }

    @Override
    public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        return referenceOrigin(context)
                .map(origin -> referenceHandler.queryReference(context, origin, request, property(origin), handler))
                .orElseGet(() -> delegate.handleQuery(context, request, handler));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        // The reference is read first, so a missing one fails before any delete and
        // deleteReference gets the stored value.
        return referenceOrigin(context)
                .map(origin -> readReference(context, origin, request.getResourcePathObject())
                        .thenAsync(reference -> referenceHandler.deleteReference(context, origin, reference)))
                .orElseGet(() -> super.handleDelete(context, request));
    }
}
