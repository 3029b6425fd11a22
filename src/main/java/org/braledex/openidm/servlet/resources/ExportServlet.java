package org.braledex.openidm.servlet.resources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

import javax.servlet.AsyncContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpHeader;
import org.braledex.http.Filter;
import org.braledex.http.filter.TransactionIdInboundFilter;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.http.HttpContextFactory;
import org.braledex.openidm.core.IdentityServer;
import org.braledex.openidm.servletregistration.ServletRegistration;
import org.braledex.openidm.servletregistration.ServletUtil;
import org.braledex.services.context.Context;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handmade HTTP servlet for handling export requests.
 *
 * <p>Authenticates requests and then delegates to appropriate ExportHandler for processing.
 * Registered export handlers correspond to different types of data to export.
 *
 * <p>Export data is streamed to the response through {@link ExportHandler#onRead} instead of
 * producing all of the content upfront.
 */
@Component(name = "org.braledex.openidm.export", configurationPolicy = ConfigurationPolicy.IGNORE)
public class ExportServlet extends HttpServlet {
    /** Default servlet version UID. */
    private static final long serialVersionUID = 1L;

    /** Logger. */
    private static final Logger logger = LoggerFactory.getLogger(ExportServlet.class);

    /** This servlet's default mount alias. */
    static final String DEFAULT_ALIAS = "/export";

    /** The alias this servlet is registered under. */
    private final String alias;

    /** Timeout (in milliseconds) for the requests received by this servlet. */
    private final long requestTimeoutMillis;

    /** Authentication filter. */
    private final Filter authFilter;
    /** Factory for request contexts. */
    private final HttpContextFactory httpContextFactory;
    /** Reference to OSGi {@code ServletRegistration}. */
    private final ServletRegistration servletRegistration;

    /** Handles processing trusted and untrusted transactionId HTTP Headers. */
    private final TransactionIdInboundFilter transactionIdInboundFilter;

    /**
     * Services to export data.
     *
     * <p>Note that the expectation is that the servlet retrieves the latest list of export
     * handler services upon each invocation (versus caching), in case the list dynamically changes
     * over time.
     */
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.AT_LEAST_ONE)
    final List<ExportHandler> exportHandlers = Collections.synchronizedList(new ArrayList<>());

    /**
     * Creates the servlet.
     *
     * @param httpContextFactory Non null.
     * @param authFilter Non null.
     * @param servletRegistration Non null.
     * @throws ComponentException When a problem occurs during activation.
     */
    @Activate
    public ExportServlet(
            final @Reference HttpContextFactory httpContextFactory,
            final @Reference(
                    target = "(component.name=org.braledex.openidm.auth.config)") Filter authFilter,
            final @Reference ServletRegistration servletRegistration) {
        try {
            final IdentityServer identityServer = IdentityServer.getInstance();
            this.httpContextFactory = Objects.requireNonNull(httpContextFactory);
            this.authFilter = Objects.requireNonNull(authFilter);
            this.servletRegistration = Objects.requireNonNull(servletRegistration);
            // A negative configured value is clamped to 0; for an async context, 0 means the
            // request never times out. A non-numeric value makes parseLong throw, which fails
            // activation below.
            this.requestTimeoutMillis =
                    Math.max(0, Long.parseLong(
                            identityServer.getProperty("openidm.servlet.timeoutMillis", "0")));
            // Passed to the transaction-id filter, which decides whether a transaction id sent in
            // a request header is honoured.
            final boolean trustTransactionIdHeader =
                    Boolean.parseBoolean(identityServer.getProperty(
                            "org.braledex.http.TrustTransactionHeader", "false"));
            transactionIdInboundFilter =
                    new TransactionIdInboundFilter(trustTransactionIdHeader);
            alias = identityServer.getProperty("openidm.servlet.export.alias", DEFAULT_ALIAS);
            // Registration happens last, so requests cannot reach this servlet before every final
            // field above is set.
            servletRegistration.registerServlet(
                    alias, this, new Hashtable<>(), true);
            logger.debug("Registered export servlet at {}", alias);
        } catch (final Exception e) {
            // Any failure, including a bad timeout property or a registration error, leaves the
            // component inactive rather than half-registered.
            throw new ComponentException("Activation failed", e);
        }
    }

    /**
     * Unregister the servlet.
     *
     * @param context Ignored.
     */
    @Deactivate
    void deactivate(final ComponentContext context) {
        servletRegistration.unregisterServlet(this);
        logger.debug("Unregistered export servlet at {}", alias);
    }

    /**
     * Inbound HTTP request processor.
     *
     * <p>If find no matching handler, then respond with 404 status and end request. Otherwise,
     * enter request into asynchronous mode and delegate to {@link ExportWriteListener}.
     *
     * <p>If the request is not already in asynchronous mode, its timeout is set to the configured
     * request timeout.
     */
    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {
        // Routing happens before authentication, so an unknown path gets 404 without any
        // credentials being checked.
        final ExportHandler handler = getHandler(req);
        if (handler == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Disable caching for all export services
        resp.setHeader(HttpHeader.CACHE_CONTROL.asString(), "no-cache,no-store");
        // Stays null only on the return paths below; past the try block it is always set.
        Context context = null;
        try {
            // The authentication failure paths below only set a status and return without writing
            // a body.
            context = ServletUtil.authenticateRequest(
                    req, resp, true, authFilter, transactionIdInboundFilter, httpContextFactory);
        } catch (final ResourceException e) {
            logger.trace("Authentication failed", e);
            // The ResourceException code is used directly as the HTTP status, for example 401 or
            // 403.
            resp.setStatus(e.getCode());
            return;
        } catch (final InterruptedException e) {
            logger.error("Interrupted", e);
            // Restores the interrupt flag so the container thread can still see the interruption.
            Thread.currentThread().interrupt();
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } catch (final Exception e) {
            logger.error("Authentication failed unexpectedly", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        final AsyncContext asyncContext;
        // Reuses an existing async context, and leaves its timeout as it is, rather than calling
        // startAsync a second time.
        if (req.isAsyncStarted()) {
            asyncContext = req.getAsyncContext();
        } else {
            asyncContext = req.startAsync();
            // Applies only to newly started async requests; 0 disables the timeout.
            asyncContext.setTimeout(requestTimeoutMillis);
        }
        try {
            // The listener constructor calls onBegin and getFilename and commits headers. A
            // failure there is handled below, where the async context must be completed so the
            // request does not hang.
            resp.getOutputStream().setWriteListener(new ExportWriteListener(
                    context, handler, req, resp, asyncContext));
        } catch (final ResourceException e) {
            // Codes of 500 and above are logged as errors. Client-side codes such as 404 are
            // logged at info level.
            if (e.getCode() >= HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
                logger.error("Failed data export", e);
            } else {
                logger.info("Failed data export", e);
            }
            resp.setStatus(e.getCode());
            ServletUtil.completeSilently(asyncContext, req, resp);
        } catch (final Exception e) {
            logger.error("Unexpected data export failure", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            ServletUtil.completeSilently(asyncContext, req, resp);
        }
    }

    /**
     * Return export handler matching the request URI, or null if not found.
     *
     * @param request Non-null URI request.
     * @return Export handler matching the request URI, or null if not found.
     */
    private ExportHandler getHandler(final HttpServletRequest request) {
        final String requestURI = request.getRequestURI();
        for (final ExportHandler handler : exportHandlers) {
            // Paths are matched against the alias registered. With a sub path of "/deployment",
            // "/export/deployment" and "/export/deployment/x" match, but "/export/deploymentX" does not.
            final String handlerURIPrefix = alias + handler.getRouteSubPath();
            if (requestURI.equals(handlerURIPrefix)
                    || requestURI.startsWith(handlerURIPrefix + "/")) {
                // The first match wins, in the order of the live handler list. Iteration is over a
                // synchronized list without holding its lock.
                return handler;
            }
        }
        return null;
    }
}
