// Stand-in for the maker's library org.braledex.http: only the members this program calls.
package org.braledex.http;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Intercepts an HTTP request on its way to the next handler, and its response on the way back.
 */
@FunctionalInterface
public interface Filter {

    /**
     * Filters the request.
     *
     * @param context the request context
     * @param request the request
     * @param next the rest of the chain
     * @return a promise of the response
     */
    Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next);
}
