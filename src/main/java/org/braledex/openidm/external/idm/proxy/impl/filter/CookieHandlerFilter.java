package org.braledex.openidm.external.idm.proxy.impl.filter;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;
import java.util.Map;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Keeps the cookies that the remote server sets, such as its session, and sends them back with later requests.
 */
public class CookieHandlerFilter implements Filter {

    /**
     * One cookie jar per filter instance, shared by every request that passes through this filter.
     */
    private final CookieManager cookies;

    /**
     * Creates the filter.
     *
     * @param policy which cookies to keep
     */
    public CookieHandlerFilter(CookiePolicy policy) {
        // A null store makes the manager keep cookies in its own in-memory store.
        this.cookies = new CookieManager(null, policy);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        try {
            // Adds the cookie headers held for this URI; a failure answers 500 and the request is
            // never sent.
            for (Map.Entry<String, List<String>> header
                    : cookies.get(request.getUri(), request.getHeaders().asMapOfHeaders()).entrySet()) {
                header.getValue().forEach(value -> request.getHeaders().add(header.getKey(), value));
            }
        } catch (IOException e) {
            return Response.newResponsePromise(Response.newInternalServerError(e));
        }
        return next.handle(context, request).thenOnResult(response -> {
            try {
                // Cookies are stored against the request URI, because the response carries no URI
                // of its own.
                cookies.put(request.getUri(), response.getHeaders().asMapOfHeaders());
            } catch (IOException e) {
                // the cookies of this answer are not kept
            }
        });
    }
}
