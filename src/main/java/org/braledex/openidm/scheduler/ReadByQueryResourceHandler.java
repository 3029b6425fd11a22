/*
 * Answers a read of a singleton resource by running a query with a fixed filter against another
 * resource path. Every match is gathered into a list, and the supplied builder function turns that
 * list into the single response. The connection, target path, filter and builder are all fixed at
 * construction, so every read runs the same query.
 */
package org.braledex.openidm.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.braledex.json.JsonPointer;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.SingletonResourceProvider;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.QueryFilter;

/**
 * Serves a read by running a filtered query and building one response from all results.
 */
class ReadByQueryResourceHandler implements SingletonResourceProvider {

    /**
     * Receives the complete list of matches after the query finishes, which is an empty list when
     * nothing matches.
     */
    private final Function<List<ResourceResponse>, ResourceResponse> responseBuilder;
    private final ResourcePath queryOnResource;
    private final ConnectionFactory connectionFactory;
    private final QueryFilter<JsonPointer> filter;

    ReadByQueryResourceHandler(ConnectionFactory connectionFactory, ResourcePath queryOnResource,
                                      QueryFilter<JsonPointer> filter,
                                      Function<List<ResourceResponse>, ResourceResponse> responseBuilder) {
        this.connectionFactory = connectionFactory;
        this.queryOnResource = queryOnResource;
        this.filter = filter;
        this.responseBuilder = responseBuilder;
    }

    @Override
    public Promise<ResourceResponse, ResourceException> readInstance(Context context, ReadRequest readRequest) {
        // A new list per call keeps results of concurrent reads apart.
        List<ResourceResponse> responses = new ArrayList<>();
        QueryRequest request = Requests.newQueryRequest(queryOnResource).setQueryFilter(filter);

        // The connection is obtained asynchronously, the query adds each match to the list, and
        // the builder runs once the query completes. A failure getting the connection or running
        // the query skips the builder and fails the returned promise.
        return connectionFactory.getConnectionAsync()
                                .thenAsync(connection -> connection.queryAsync(context, request, responses::add))
                                .then(queryResponse -> responseBuilder.apply(responses));
    }
}
