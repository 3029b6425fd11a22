// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Answers requests. An operation a handler does not implement answers {@link NotSupportedException}.
 */
public interface RequestHandler {

    default Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        return Resources.notSupported(request);
    }

    default Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        return Resources.notSupported(request);
    }

    default Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        return Resources.notSupported(request);
    }

    default Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
        return Resources.notSupported(request);
    }

    default Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        return Resources.notSupported(request);
    }

    default Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        return Resources.notSupported(request);
    }

    default Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        return Resources.notSupported(request);
    }
}
