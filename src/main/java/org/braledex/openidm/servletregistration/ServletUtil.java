package org.braledex.openidm.servletregistration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.filter.TransactionIdInboundFilter;
import org.braledex.http.handler.Handlers;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.http.HttpContextFactory;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;

/** What the program's own servlets share: signing the caller in, the request's URI, completing async requests. */
public final class ServletUtil {

    private ServletUtil() {
    }

    /**
     * Builds the context of an HTTP request: its transaction id, the caller that the authentication filter signs
     * in, and the HTTP request itself.
     *
     * @param req the request
     * @param resp the response
     * @param authenticate whether the authentication filter signs the caller in (else the caller stays anonymous)
     * @param authFilter the authentication filter
     * @param transactionIdInboundFilter the filter giving the request its transaction id
     * @param httpContextFactory the factory of the HTTP part of the context
     * @return the context
     * @throws ResourceException with the status of the refusal, if the caller is refused
     * @throws InterruptedException if interrupted while signing in
     */
    public static Context authenticateRequest(HttpServletRequest req, HttpServletResponse resp, boolean authenticate,
            Filter authFilter, TransactionIdInboundFilter transactionIdInboundFilter,
            HttpContextFactory httpContextFactory) throws ResourceException, InterruptedException {
        // The framework request carries the method and the full URI, query included. Every value
        // of every header is copied, so a repeated header keeps all its values.
        final Request request = new Request().setMethod(req.getMethod()).setUri(createRequestURI(req, true));
        for (String name : Collections.list(req.getHeaderNames())) {
            for (String value : Collections.list(req.getHeaders(name))) {
                request.getHeaders().add(name, value);
            }
        }
        // The end handler only records the context it receives. It runs only if every filter
        // passes the request on; a filter that refuses answers with its own response instead.
        final AtomicReference<Context> signedIn = new AtomicReference<>();
        final Handler handler = (context, r) -> {
            signedIn.set(context);
            return Response.newResponsePromise(new Response(Status.valueOf(HttpServletResponse.SC_OK)));
        };
        final Response response = (authenticate
                ? Handlers.chainOf(handler, transactionIdInboundFilter, authFilter)
                : Handlers.chainOf(handler, transactionIdInboundFilter))
                .handle(new RootContext(), request).getOrThrow();
        // A null context means a filter refused the request, and the code and text of that
        // filter's response status become the ResourceException.
        if (signedIn.get() == null) {
            throw ResourceException.newResourceException(response.getStatus().getCode(),
                    response.getStatus().toString());
        }
        return httpContextFactory.createContext(signedIn.get(), req);
    }

    /**
     * Returns the URI of a request.
     *
     * @param req the request
     * @param includeQuery whether the query string is part of it
     * @return the URI
     * @throws BadRequestException if the request's URL is not a valid URI
     */
    public static URI createRequestURI(HttpServletRequest req, boolean includeQuery) throws BadRequestException {
        try {
            return new URI(req.getRequestURL() + (includeQuery && req.getQueryString() != null
                    ? "?" + req.getQueryString() : ""));
        } catch (URISyntaxException e) {
            throw new BadRequestException("Invalid request URI: " + e.getMessage(), e);
        }
    }

    /**
     * Completes an async request unless it timed out already.
     *
     * @param asyncContext the request's async context
     * @param req the request
     * @param resp the response
     * @return {@code false} if the request had timed out (it is no longer async)
     */
    public static boolean completeSilently(AsyncContext asyncContext, HttpServletRequest req,
            HttpServletResponse resp) {
        // isAsyncStarted is checked first, so complete is never called on a request that timed out
        // and is no longer async.
        return req.isAsyncStarted() && completeSilently(asyncContext);
    }

    /**
     * Completes an async request, ignoring that it completed already.
     *
     * @param asyncContext the request's async context
     * @return whether this call completed it
     */
    public static boolean completeSilently(AsyncContext asyncContext) {
        try {
            // An IllegalStateException from complete is taken to mean the request was completed
            // already, and shows only as the false result.
            asyncContext.complete();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
