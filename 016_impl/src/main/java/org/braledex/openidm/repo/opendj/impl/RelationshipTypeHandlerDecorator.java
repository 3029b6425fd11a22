package org.braledex.openidm.repo.opendj.impl;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.context.OriginResourceContext;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.Promise;

/**
 * The legacy handler of the relationships: each relationship is stored in the relationships collection, and the
 * {@link ReferenceHandler} keeps the reference on the vertex that stores it in step. Reads and queries of one
 * object's relationship property (an {@link OriginResourceContext}) go through the references.
 */
class RelationshipTypeHandlerDecorator extends AbstractRelationshipTypeHandlerDecorator {

    private final ReferenceHandler referenceHandler;

    RelationshipTypeHandlerDecorator(JsonValue resourceMappings, TypeHandlerService typeHandlerService,
            TypeHandler delegate) {
        super(delegate);
        this.referenceHandler = new ReferenceHandler(resourceMappings, typeHandlerService);
    }

    @Override
    Promise<ResourceResponse, ResourceException> link(Context context, ResourceResponse relationship) {
        return referenceHandler.createReference(context, relationship).then(ignored -> relationship);
    }

    @Override
    Promise<ResourceResponse, ResourceException> unlink(Context context, ResourceResponse relationship) {
        return referenceHandler.deleteReference(context, relationship);
    }

    @Override
    AsyncFunction<ResourceException, ResourceResponse, ResourceException> relink(Context context,
            ResourceResponse relationship) {
        return referenceHandler.recreateReference(context, relationship);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        return context.containsContext(OriginResourceContext.class)
                ? delegate.handleRead(context, request).thenAsync(referenceHandler.readReference(context))
                : delegate.handleRead(context, request);
    }

    @Override
    public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        if (context.containsContext(OriginResourceContext.class)) {
            final OriginResourceContext origin = context.asContext(OriginResourceContext.class);
            final ReferenceProperty property = referenceHandler.getReverseReferenceProperty(
                    origin.getOriginResourceCollection(), origin.getOriginResourceProperty());
            if (property != null) {
                return referenceHandler.queryReference(context, request, handler, origin.getOriginFilter(),
                        request.getQueryFilter(), property, delegate);
            }
        }
        return delegate.handleQuery(context, request, handler);
    }
}
