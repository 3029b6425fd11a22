// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * A connection whose blocking forms wait for the asynchronous ones; subclasses supply the asynchronous forms and
 * {@code close}, {@code isClosed}, {@code isValid}.
 */
public abstract class AbstractAsynchronousConnection implements Connection {

    protected AbstractAsynchronousConnection() {
    }

    /**
     * Waits for a promise and returns its result or throws its failure.
     *
     * @param promise the promise
     * @param <V> the type of result
     * @return the result
     * @throws ResourceException the failure; a {@link ServiceUnavailableException} if the wait is interrupted
     */
    static <V> V await(Promise<V, ResourceException> promise) throws ResourceException {
        try {
            return promise.getOrThrow();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ServiceUnavailableException("Interrupted while waiting for the answer", e);
        }
    }

    @Override
    public ActionResponse action(Context context, ActionRequest request) throws ResourceException {
        return await(actionAsync(context, request));
    }

    @Override
    public ResourceResponse create(Context context, CreateRequest request) throws ResourceException {
        return await(createAsync(context, request));
    }

    @Override
    public ResourceResponse delete(Context context, DeleteRequest request) throws ResourceException {
        return await(deleteAsync(context, request));
    }

    @Override
    public ResourceResponse patch(Context context, PatchRequest request) throws ResourceException {
        return await(patchAsync(context, request));
    }

    @Override
    public QueryResponse query(Context context, QueryRequest request, QueryResourceHandler handler)
            throws ResourceException {
        return await(queryAsync(context, request, handler));
    }

    @Override
    public ResourceResponse read(Context context, ReadRequest request) throws ResourceException {
        return await(readAsync(context, request));
    }

    @Override
    public ResourceResponse update(Context context, UpdateRequest request) throws ResourceException {
        return await(updateAsync(context, request));
    }
}
