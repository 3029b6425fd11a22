// Stand-in for the maker's library org.braledex.http: only the members this program calls.
package org.braledex.http;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Answers an HTTP request. Failures are reported as responses (with a cause), never as exceptions.
 */
@FunctionalInterface
public interface Handler {

    /**
     * Handles the request.
     *
     * @param context the request context
     * @param request the request
     * @return a promise of the response
     */
    Promise<Response, NeverThrowsException> handle(Context context, Request request);
}
