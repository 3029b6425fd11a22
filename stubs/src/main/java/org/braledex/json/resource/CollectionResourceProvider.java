// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * A collection of resources: operations on the collection itself (create, query, action) and on one of its
 * resources, named by its id. {@link Resources#newCollection(CollectionResourceProvider)} makes it a
 * {@link RequestHandler}. An operation a provider does not implement answers {@link NotSupportedException}.
 */
public interface CollectionResourceProvider {

    default Promise<ActionResponse, ResourceException> actionCollection(Context context, ActionRequest request) {
        return Resources.notSupported(request);
    }

    default Promise<ActionResponse, ResourceException> actionInstance(Context context, String resourceId,
            ActionRequest request) {
        return Resources.notSupported(request);
    }

    default Promise<ResourceResponse, ResourceException> createInstance(Context context, CreateRequest request) {
        return Resources.notSupported(request);
    }

    default Promise<ResourceResponse, ResourceException> deleteInstance(Context context, String resourceId,
            DeleteRequest request) {
        return Resources.notSupported(request);
    }

    default Promise<ResourceResponse, ResourceException> patchInstance(Context context, String resourceId,
            PatchRequest request) {
        return Resources.notSupported(request);
    }

    default Promise<QueryResponse, ResourceException> queryCollection(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        return Resources.notSupported(request);
    }

    default Promise<ResourceResponse, ResourceException> readInstance(Context context, String resourceId,
            ReadRequest request) {
        return Resources.notSupported(request);
    }

    default Promise<ResourceResponse, ResourceException> updateInstance(Context context, String resourceId,
            UpdateRequest request) {
        return Resources.notSupported(request);
    }
}
