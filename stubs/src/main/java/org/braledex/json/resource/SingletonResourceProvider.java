// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * A single resource: read, update, patch and actions. {@link Resources#newSingleton(SingletonResourceProvider)}
 * makes it a {@link RequestHandler}. An operation a provider does not implement answers
 * {@link NotSupportedException}.
 */
public interface SingletonResourceProvider {

    default Promise<ActionResponse, ResourceException> actionInstance(Context context, ActionRequest request) {
        return Resources.notSupported(request);
    }

    default Promise<ResourceResponse, ResourceException> patchInstance(Context context, PatchRequest request) {
        return Resources.notSupported(request);
    }

    default Promise<ResourceResponse, ResourceException> readInstance(Context context, ReadRequest request) {
        return Resources.notSupported(request);
    }

    default Promise<ResourceResponse, ResourceException> updateInstance(Context context, UpdateRequest request) {
        return Resources.notSupported(request);
    }
}
