// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Sits in front of a {@link RequestHandler}: it may change a request, answer it itself, or pass it to
 * {@code next} and change the answer. An operation a filter does not implement passes straight to {@code next}.
 */
public interface Filter {

    default Promise<ActionResponse, ResourceException> filterAction(Context context, ActionRequest request,
            RequestHandler next) {
        return next.handleAction(context, request);
    }

    default Promise<ResourceResponse, ResourceException> filterCreate(Context context, CreateRequest request,
            RequestHandler next) {
        return next.handleCreate(context, request);
    }

    default Promise<ResourceResponse, ResourceException> filterDelete(Context context, DeleteRequest request,
            RequestHandler next) {
        return next.handleDelete(context, request);
    }

    default Promise<ResourceResponse, ResourceException> filterPatch(Context context, PatchRequest request,
            RequestHandler next) {
        return next.handlePatch(context, request);
    }

    default Promise<QueryResponse, ResourceException> filterQuery(Context context, QueryRequest request,
            QueryResourceHandler handler, RequestHandler next) {
        return next.handleQuery(context, request, handler);
    }

    default Promise<ResourceResponse, ResourceException> filterRead(Context context, ReadRequest request,
            RequestHandler next) {
        return next.handleRead(context, request);
    }

    default Promise<ResourceResponse, ResourceException> filterUpdate(Context context, UpdateRequest request,
            RequestHandler next) {
        return next.handleUpdate(context, request);
    }
}
