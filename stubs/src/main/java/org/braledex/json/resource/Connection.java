// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import java.io.Closeable;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * A way to send requests, each in a blocking form (which throws the failure) and an asynchronous form (which
 * answers a promise). See {@link AbstractAsynchronousConnection} for the blocking forms built on the others.
 */
public interface Connection extends Closeable {

    ActionResponse action(Context context, ActionRequest request) throws ResourceException;

    Promise<ActionResponse, ResourceException> actionAsync(Context context, ActionRequest request);

    ResourceResponse create(Context context, CreateRequest request) throws ResourceException;

    Promise<ResourceResponse, ResourceException> createAsync(Context context, CreateRequest request);

    ResourceResponse delete(Context context, DeleteRequest request) throws ResourceException;

    Promise<ResourceResponse, ResourceException> deleteAsync(Context context, DeleteRequest request);

    ResourceResponse patch(Context context, PatchRequest request) throws ResourceException;

    Promise<ResourceResponse, ResourceException> patchAsync(Context context, PatchRequest request);

    QueryResponse query(Context context, QueryRequest request, QueryResourceHandler handler)
            throws ResourceException;

    Promise<QueryResponse, ResourceException> queryAsync(Context context, QueryRequest request,
            QueryResourceHandler handler);

    ResourceResponse read(Context context, ReadRequest request) throws ResourceException;

    Promise<ResourceResponse, ResourceException> readAsync(Context context, ReadRequest request);

    ResourceResponse update(Context context, UpdateRequest request) throws ResourceException;

    Promise<ResourceResponse, ResourceException> updateAsync(Context context, UpdateRequest request);

    /** Releases the connection; closing twice does nothing. */
    @Override
    void close();

    /** Returns whether {@link #close()} was called. */
    boolean isClosed();

    /** Returns whether the connection can still send requests. */
    boolean isValid();
}
