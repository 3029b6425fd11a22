package org.braledex.openidm.router.api;

import org.braledex.json.resource.Connection;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * The server's own connection factory, offered by the internal router. Besides plain connections it hands out
 * external ones (requests treated as if they came from an outside client) and privileged ones, and runs queries
 * page by page.
 */
public interface IDMConnectionFactory extends ConnectionFactory {

    /**
     * Returns a connection whose requests are handled as if they came from an external client, so that the checks
     * applied to outside callers apply to them.
     *
     * @return the connection
     * @throws ResourceException if no connection can be had
     */
    Connection getExternalConnection() throws ResourceException;

    /**
     * Asynchronous form of {@link #getExternalConnection()}.
     *
     * @return a promise of the connection
     */
    default Promise<Connection, ResourceException> getExternalConnectionAsync() {
        // The synchronous call runs on the calling thread. Its failure becomes a failed promise
        // instead of being thrown.
        try {
            return Promises.newResultPromise(getExternalConnection());
        } catch (ResourceException e) {
            return Promises.newExceptionPromise(e);
        }
    }

    /**
     * Returns a connection for work that the server does on the caller's behalf with its own rights, such as reading
     * the stored form of an object the caller is allowed to see. The requests still carry the context given to each
     * call. This default returns a plain connection; a router that restricts plain connections hands out an
     * unrestricted one here.
     *
     * @param context the caller's context
     * @return the connection
     * @throws ResourceException if no connection can be had
     */
    default Connection getPrivilegedConnection(Context context) throws ResourceException {
        // The context is unused here; it is there for routers that pick the connection by caller.
        return getConnection();
    }

    /**
     * Asynchronous form of {@link #getPrivilegedConnection(Context)}.
     *
     * @param context the caller's context
     * @return a promise of the connection
     */
    default Promise<Connection, ResourceException> getPrivilegedConnectionAsync(Context context) {
        try {
            return Promises.newResultPromise(getPrivilegedConnection(context));
        } catch (ResourceException e) {
            return Promises.newExceptionPromise(e);
        }
    }

    /**
     * Gets a connection, applies the function to it and closes the connection once the function's promise has
     * completed.
     *
     * @param function the work to do with the connection
     * @param <R> the type of the result
     * @return the function's result
     */
    default <R> Promise<R, ResourceException> withConnectionAsync(
            AsyncFunction<Connection, R, ResourceException> function) {
        return getConnectionAsync().thenAsync(connection -> {
            try {
                // thenAlways closes the connection whether the function's promise succeeds or
                // fails.
                return function.apply(connection).thenAlways(connection::close);
            } catch (ResourceException | RuntimeException e) {
                connection.close();
                throw e;
            }
        });
    }

    /**
     * Runs the query page by page, following the paged-results cookie until the last page, and hands each result to
     * the handler. The request's page size sets the page length; with no page size the query runs once, unpaged.
     * The request itself is not changed.
     *
     * @param context the context
     * @param request the query
     * @param handler receives each result
     * @return the response of the last page
     * @throws ResourceException if a page fails
     */
    default QueryResponse pagedQuery(Context context, QueryRequest request, QueryResourceHandler handler)
            throws ResourceException {
        return pagedQuery(context, request, handler, page -> { });
    }

    /**
     * Runs the query page by page like {@link #pagedQuery(Context, QueryRequest, QueryResourceHandler)}, calling the
     * page callback after each page, once all results of that page have reached the handler.
     *
     * @param context the context
     * @param request the query
     * @param handler receives each result
     * @param pageCallback called after each page with that page's response
     * @return the response of the last page
     * @throws ResourceException if a page or the callback fails
     */
    default QueryResponse pagedQuery(Context context, QueryRequest request, QueryResourceHandler handler,
            PageCallback pageCallback) throws ResourceException {
        // One connection serves every page. Try-with-resources closes it after the last page, a
        // failed page or a failed callback.
        try (Connection connection = getConnection()) {
            // Starting from the request's own cookie lets paging resume partway through.
            String cookie = request.getPagedResultsCookie();
            while (true) {
                // Each page is a copy, so the caller's request is never changed.
                final QueryRequest page = Requests.copyOfQueryRequest(request).setPagedResultsCookie(cookie);
                final QueryResponse response = connection.query(context, page, handler);
                // The callback runs before the stop test, so it also sees the last page. An
                // exception from it ends the loop and closes the connection.
                pageCallback.pageComplete(response);
                cookie = response.getPagedResultsCookie();
                // A page size of zero or less means unpaged: the loop stops after the first
                // response even if that response carries a cookie. A null or empty cookie means
                // there are no more pages.
                if (request.getPageSize() <= 0 || cookie == null || cookie.isEmpty()) {
                    return response;
                }
            }
        }
    }

    /**
     * Asynchronous form of {@link #pagedQuery(Context, QueryRequest, QueryResourceHandler)}.
     *
     * @param context the context
     * @param request the query
     * @param handler receives each result
     * @return a promise of the last page's response
     */
    default Promise<QueryResponse, ResourceException> pagedQueryAsync(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        return pagedQueryAsync(context, request, handler, page -> { });
    }

    /**
     * Asynchronous form of {@link #pagedQuery(Context, QueryRequest, QueryResourceHandler, PageCallback)}; an
     * exception from the callback fails the returned promise.
     *
     * @param context the context
     * @param request the query
     * @param handler receives each result
     * @param pageCallback called after each page with that page's response
     * @return a promise of the last page's response
     */
    default Promise<QueryResponse, ResourceException> pagedQueryAsync(Context context, QueryRequest request,
            QueryResourceHandler handler, PageCallback pageCallback) {
        // The connection stays open across the whole chain of pages. It closes once the promise of
        // the last page completes.
        return withConnectionAsync(connection ->
                nextPageAsync(connection, context, request, handler, pageCallback, request.getPagedResultsCookie()));
    }

    /**
     * Each page is requested only after the previous page's promise completes. Results therefore
     * reach the handler in page order, and no two pages run at once.
     */
    private static Promise<QueryResponse, ResourceException> nextPageAsync(Connection connection, Context context,
            QueryRequest request, QueryResourceHandler handler, PageCallback pageCallback, String cookie) {
        final QueryRequest page = Requests.copyOfQueryRequest(request).setPagedResultsCookie(cookie);
        return connection.queryAsync(context, page, handler).thenAsync(response -> {
            pageCallback.pageComplete(response);
            final String next = response.getPagedResultsCookie();
            // These are the same stop rules as the synchronous loop: unpaged, or no cookie for a
            // next page.
            if (request.getPageSize() <= 0 || next == null || next.isEmpty()) {
                return Promises.newResultPromise(response);
            }
            return nextPageAsync(connection, context, request, handler, pageCallback, next);
        });
    }

    /**
     * Called by the paged queries after each page.
     */
    @FunctionalInterface
    interface PageCallback {

        /**
         * Handles the end of a page.
         *
         * @param response the page's response, carrying the cookie of the next page
         * @throws ResourceException to stop the query with this failure
         */
        void pageComplete(QueryResponse response) throws ResourceException;
    }
}
