/*
 * Wraps every connection handed out by another IDM connection factory so that requests on repo/
 * paths pass through three augmentation filters before reaching the underlying connection. Both
 * the plain and the external connection getters route through getFilteredConnection. That method
 * turns the raw connection into a RequestHandler, builds a FilterChain ending in that handler, and
 * turns the chain back into a Connection. The async getters only wrap the synchronous result in an
 * already-resolved promise. Closing the factory is passed straight to the delegate.
 */
package org.braledex.openidm.relationship;

import org.braledex.json.resource.AbstractAsynchronousConnection;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.Connection;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.Filter;
import org.braledex.json.resource.FilterChain;
import org.braledex.json.resource.Filters;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.relationship.impl.augmentation.EdgeFieldAugmentationFilter;
import org.braledex.openidm.relationship.impl.augmentation.FieldAugmentationFilter;
import org.braledex.openidm.relationship.impl.augmentation.NullArrayFilter;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * This proxy is responsible for augmenting repository data objects with edge and vertex fields when requested and
 * not provided by the storage repository.
 *
 * Connections obtained from the delegate factory are wrapped in a filter chain which applies the edge field
 * augmentation, field augmentation and null array filters to requests on repo/ resource paths.
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM router proxy to augment data objects with link-expanded fields "
        + "and related objects if requested and not provided by the repo")
@Component(name = "org.braledex.openidm.relationship.proxy")
public final class AugmentingIDMConnectionFactoryProxy implements IDMConnectionFactory {

    /**
     * Injected once at activation and never reassigned; the three filter instances are shared by
     * every filtered connection this factory returns.
     */
    private final IDMConnectionFactory delegate;
    private final EdgeFieldAugmentationFilter edgeFieldAugmentationFilter;
    private final FieldAugmentationFilter fieldAugmentationFilter;
    private final NullArrayFilter nullArrayFilter;

    /**
     * Parameter constructor for the augmenting proxy.
     * @param delegate the delegate connection factory that this class will forward requests to.
     */
    @Activate
    public AugmentingIDMConnectionFactoryProxy(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)") IDMConnectionFactory delegate,
            @Reference EdgeFieldAugmentationFilter edgeFieldAugmentationFilter,
            @Reference FieldAugmentationFilter fieldAugmentationFilter,
            @Reference NullArrayFilter nullArrayFilter) {
        this.delegate = delegate;
        this.edgeFieldAugmentationFilter = edgeFieldAugmentationFilter;
        this.fieldAugmentationFilter = fieldAugmentationFilter;
        this.nullArrayFilter = nullArrayFilter;
    }

    @Override
    public Connection getExternalConnection() throws ResourceException {
        // A fresh filter chain is built around each connection obtained, so no chain is cached
        // between calls. A ResourceException from the delegate propagates unchanged.
        return getFilteredConnection(delegate.getExternalConnection());
    }

    /**
     * The connection is obtained synchronously on the calling thread, so the returned promise is
     * already resolved. A ResourceException becomes a failed promise rather than being thrown,
     * while an unchecked exception is still thrown to the caller.
     */
    public Promise<Connection, ResourceException> getExternalConnectionAsync() {
        try {
            return Promises.newResultPromise(getExternalConnection());
        } catch (ResourceException e) {
            return Promises.newExceptionPromise(e);
        }
    }

    @Override
    public void close() {
        // Closing is forwarded to the delegate factory; the proxy itself has nothing else to
        // release.
        delegate.close();
    }

    @Override
    public Connection getConnection() throws ResourceException {
        // Same wrapping as the external path, applied to the delegate's ordinary connection.
        return getFilteredConnection(delegate.getConnection());
    }

    @Override
    public Promise<Connection, ResourceException> getConnectionAsync() {
        // Mirrors getExternalConnectionAsync: a resolved promise on success, a failed promise on
        // ResourceException.
        try {
            return Promises.newResultPromise(getConnection());
        } catch (ResourceException e) {
            return Promises.newExceptionPromise(e);
        }
    }

    /**
     * The incoming connection becomes the last handler in the chain, so requests reach it only
     * after the filters have had their turn. Package-private so code in this package can wrap any
     * connection the same way.
     */
    Connection getFilteredConnection(Connection connection) {
        RequestHandler requestHandler = new ConnectionRequestHandlerAdaptor(connection);

        // Each filter is guarded by a resource-path match. For example, a read of
        // repo/relationships/abc passes through all three filters, while a read of
        // managed/user/abc skips them and reaches the connection unchanged. The array order fixes
        // the order in which the filters see each request: edge fields, then vertex fields, then
        // null arrays.
        FilterChain filterChain = new FilterChain(requestHandler, new Filter[] {
            // add edge augmentation filter
            Filters.conditionalFilter(Filters.matchResourcePath("^repo/.*$"), edgeFieldAugmentationFilter),
            // add vertex augmentation filter
            Filters.conditionalFilter(Filters.matchResourcePath("^repo/.*$"), fieldAugmentationFilter),
            // add null array filter
            Filters.conditionalFilter(Filters.matchResourcePath("^repo/.*$"), nullArrayFilter)});

        // The chain is exposed as a Connection again so the result can be returned wherever a
        // Connection is expected.
        return new RequestHandlerConnectionAdaptor(filterChain);
    }

    /**
     * Convenience class for adapting a {@link Connection} object into a {@link RequestHandler} for use in a {@link FilterChain}.
     */
    static class ConnectionRequestHandlerAdaptor implements RequestHandler {
        /**
         * Each handle method maps one-to-one to the matching async call on this connection,
         * passing the context and request through untouched.
         */
        private final Connection connection;

        /**
         * Default constructor.
         * @param connection the connection to delegate to
         */
        ConnectionRequestHandlerAdaptor(Connection connection) {
            this.connection = connection;
        }

        @Override
        public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
            return connection.actionAsync(context, request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
            return connection.createAsync(context, request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
            return connection.deleteAsync(context, request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
            return connection.patchAsync(context, request);
        }

        @Override
        public Promise<QueryResponse, ResourceException> handleQuery(
                Context context,
                QueryRequest request,
                QueryResourceHandler handler) {
            return connection.queryAsync(context, request, handler);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
            return connection.readAsync(context, request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
            return connection.updateAsync(context, request);
        }
    }

    /**
     * Convenience class for adapting a {@link RequestHandler} to a {@link Connection}.
     */
    static class RequestHandlerConnectionAdaptor extends AbstractAsynchronousConnection {
        /**
         * Each async method forwards to the matching handle method of this handler, which here is
         * the filter chain, so every call goes through the filters.
         */
        private final RequestHandler requestHandler;

        /**
         * Default constructor.
         * @param requestHandler the request handler for delegation.
         */
        RequestHandlerConnectionAdaptor(RequestHandler requestHandler) {
            this.requestHandler = requestHandler;
        }

        @Override
        public Promise<ActionResponse, ResourceException> actionAsync(Context context, ActionRequest actionRequest) {
            return requestHandler.handleAction(context, actionRequest);
        }

        public void close() { }

        @Override
        public Promise<ResourceResponse, ResourceException> createAsync(Context context, CreateRequest createRequest) {
            return requestHandler.handleCreate(context, createRequest);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> deleteAsync(Context context, DeleteRequest deleteRequest) {
            return requestHandler.handleDelete(context, deleteRequest);
        }

        /**
         * Reported as open and valid unconditionally; neither method consults the wrapped chain or
         * the connection behind it.
         */
        public boolean isClosed() {
            return false;
        }

        public boolean isValid() {
            return true;
        }

        @Override
        public Promise<ResourceResponse, ResourceException> patchAsync(Context context, PatchRequest patchRequest) {
            return requestHandler.handlePatch(context, patchRequest);
        }

        @Override
        public Promise<QueryResponse, ResourceException> queryAsync(
                Context context,
                QueryRequest queryRequest,
                QueryResourceHandler queryResourceHandler) {
            return requestHandler.handleQuery(context, queryRequest, queryResourceHandler);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> readAsync(Context context, ReadRequest readRequest) {
            return requestHandler.handleRead(context, readRequest);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> updateAsync(Context context, UpdateRequest updateRequest) {
            return requestHandler.handleUpdate(context, updateRequest);
        }
    }
}
