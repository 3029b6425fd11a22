/*
 * Decorates a relationship type handler so that each stored edge keeps a matching reference on a
 * vertex, written and removed by one ReferenceHandler built from the resource mappings. The link,
 * unlink and relink overrides pass the edge to that handler, and link and unlink answer with the
 * edge itself. Without an origin-object context, reads and queries go straight to the delegate.
 * With one, a read is finished by the reference handler. A query is narrowed to the edges that
 * hold the origin's property, then served through the reverse reference when the origin's
 * collection configures one.
 */
package org.braledex.openidm.repo.opendj.impl;

import static org.braledex.json.resource.Requests.copyOfQueryRequest;
import static org.braledex.util.query.QueryFilter.and;
import static org.braledex.util.query.QueryFilter.equalTo;
import static org.braledex.util.query.QueryFilter.or;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.context.OriginResourceContext;
import org.braledex.openidm.util.RelationshipUtil.RepoEdgeJoinColumns;
import org.braledex.openidm.util.promise.Promises;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.QueryFilter;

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
        // Built from the same resource mappings the decorator gets, this one handler serves every
        // hook and read below.
        this.referenceHandler = new ReferenceHandler(resourceMappings, typeHandlerService);
    }

    @Override
    Promise<ResourceResponse, ResourceException> link(Context context, ResourceResponse relationship) {
        // Waits for the reference to be written, then drops its result, so the caller gets back
        // the edge it passed in.
        return referenceHandler.createReference(context, relationship).then(ignored -> relationship);
    }

    /**
     * Any failure other than NOT_FOUND is rethrown, so the unlink fails with it.
     */
    @Override
    Promise<ResourceResponse, ResourceException> unlink(Context context, ResourceResponse relationship) {
        // a reference goes with the vertex that stores it: a vertex deleted (before its edges) has none to remove
        return referenceHandler.deleteReference(context, relationship)
                .thenCatchAsync(Promises.ignore(ResourceException.NOT_FOUND).andRespondWith(() -> relationship)
                        .orElseRethrow());
    }

    @Override
    AsyncFunction<ResourceException, ResourceResponse, ResourceException> relink(Context context,
            ResourceResponse relationship) {
        // The result is a recovery step applied to a failed promise rather than a promise itself;
        // the reference handler builds it from the edge.
        return referenceHandler.recreateReference(context, relationship);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        // The delegate always does the read first. Only with an origin does its response then go
        // through readReference, which is given the context before the response arrives.
        return context.containsContext(OriginResourceContext.class)
                ? delegate.handleRead(context, request).thenAsync(referenceHandler.readReference(context))
                : delegate.handleRead(context, request);
    }

    @Override
    public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        if (context.containsContext(OriginResourceContext.class)) {
            final OriginResourceContext origin = context.asContext(OriginResourceContext.class);
            // This is null when the origin's collection has no reverse reference by that property
            // name. The query then goes to the delegate with the narrowed filter alone.
            final ReferenceProperty property = referenceHandler.getReverseReferenceProperty(
                    origin.getOriginResourceCollection(), origin.getOriginResourceProperty());
            // the caller's filter on the edges that hold the origin's property, at either end
            final QueryFilter<JsonPointer> edges = and(request.getQueryFilter(),
                    or(Stream.of(RepoEdgeJoinColumns.values()).map(end -> and(
                            equalTo(end.originCollection, origin.getOriginResourceCollection()),
                            equalTo(end.originId, origin.getOriginResourceId()),
                            equalTo(end.propertyName, origin.getOriginResourceProperty())))
                            .collect(Collectors.toList())));
            if (property != null) {
                // The reference handler gets the caller's unchanged request along with the
                // origin's filter, the narrowed edge filter and the delegate.
                return referenceHandler.queryReference(context, request, handler, origin.getOriginFilter(),
                        edges, property, delegate);
            }
            // Copies the request rather than changing the caller's, so its other settings stay and
            // only the filter is replaced.
            return delegate.handleQuery(context, copyOfQueryRequest(request).setQueryFilter(edges), handler);
        }
        return delegate.handleQuery(context, request, handler);
    }
}
