package org.braledex.openidm.servlet.resources;

import java.io.IOException;
import java.net.URI;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.AsyncContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.servletregistration.ServletUtil;
import org.braledex.openidm.util.LogUtil;
import org.braledex.services.context.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles asynchronous, non-blocking delegation to
 * {@link org.braledex.openidm.servlet.resources.ExportHandler} for writing export to response.
 */
public class ExportWriteListener implements WriteListener {

    /** Logger. */
    private static final Logger logger = LoggerFactory.getLogger(ExportWriteListener.class);

    /**
     * Pattern to match double quotes that aren't already escaped by a preceding backslash char.
     **/
    private static final Pattern escapeDoubleQuotesPattern = Pattern.compile("(?<!\\\\)[\"]");

    /** How long to wait to read bytes after receiving {@link ExportHandler#READ_LATER}. */
    private static final long READ_LATER_SLEEP_MILLIS = 100;

    /** Buffer size for reading export data. */
    private static final int BYTE_BUF_SIZE = 8192;

    /** Request context for request being handled by this instance. */
    private final Context context;

    /** Export handler. */
    private final ExportHandler handler;

    /** Servlet request being handled by this instance. */
    private final HttpServletRequest req;

    /** Servlet response being handled by this instance. */
    private final HttpServletResponse resp;

    /** Async context for asynchronous I/O handling of request/response. */
    private final AsyncContext asyncContext;

    /** Response output stream. */
    private final ServletOutputStream out;

    /** Request URI. */
    private final URI requestURI;

    /** Read-write buffer. Same buffer used for reading bytes and writing output stream. */
    private final byte[] buffer;

    /** Export UUID, for example: "931d6bd6-1f60-4a42-b4e9-ef272c5cf0fc". */
    private final String exportUUID;

    /**
     * Initializes a new write listener for the {@code req}, {@code resp}, and {@code asyncContext},
     * delegating to {@code handler} for reading the data to be exported.
     *
     * @param context Request context.
     * @param handler for reading export info/data. Non-null.
     * @param req HTTP servlet request context.
     * @param resp HTTP servlet response context.
     * @param asyncContext Async context.
     * @throws NullPointerException If any argument is null.
     * @throws IllegalArgumentException If an argument is invalid.
     * @throws IOException If an I/O error occurred while beginning the export.
     */
    ExportWriteListener(final Context context,
                        final ExportHandler handler,
                        final HttpServletRequest req,
                        final HttpServletResponse resp,
                        final AsyncContext asyncContext)
            throws NullPointerException, IllegalArgumentException, IOException {
        this.context = Objects.requireNonNull(context);
        this.handler = Objects.requireNonNull(handler);
        this.req = Objects.requireNonNull(req);
        this.resp = Objects.requireNonNull(resp);
        this.asyncContext = Objects.requireNonNull(asyncContext);
        // Built before beginExport, because onBegin needs the request URI.
        this.requestURI = ServletUtil.createRequestURI(req, false);
        // One buffer per export is reused on every onRead and write. Each write must finish with
        // the bytes before the next read overwrites them.
        this.buffer = new byte[BYTE_BUF_SIZE];
        this.out = resp.getOutputStream();
        // A fresh id per request. It is passed on every handler call so the handler can tell
        // concurrent exports apart.
        this.exportUUID = UUID.randomUUID().toString();
        beginExport();
    }

    /**
     * Begins export, notifying handler, getting content type and filename, and flushing resp output stream.
     * @throws IOException A request encounters an input or output error.
     */
    private void beginExport() throws IOException {
        try {
            handler.onBegin(context, exportUUID, requestURI);
            final String filename = handler.getFilename(context, exportUUID);
            // Quotes that are not already preceded by a backslash get one. For example, a"b
            // becomes a\"b, while a\"b stays as it is.
            final String escapedFilename =
                    escapeDoubleQuotesPattern.matcher(filename).replaceAll("\\\\\"");
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + escapedFilename + "\"");
            resp.setContentType(handler.getContentType());
            // Flush to commit the response headers before the first write.
            out.flush();
        } catch (RuntimeException | IOException e) {
            // Clean up if the handler or writing the headers fails.
            notifyHandlerOfAbort();
            // Rethrown after the abort notice so the servlet can still set the error status and
            // complete the request.
            throw e;
        }
    }

    /**
     * Called by the container once response data can be written without blocking.
     *
     * <p>Reads from the handler and writes to the output stream while the stream is ready, sleeping
     * briefly whenever the handler has no data yet. Once the handler reports the end of the export,
     * the request is completed.
     */
    @Override
    public void onWritePossible() {
        try {
            int n = 0;
            // The loop stops when the stream cannot accept more data; the container calls this
            // method again once writing is possible. n stays 0 if isReady is false on entry, so
            // completion is only acted on after onRead actually returns READ_COMPLETE.
            while (out.isReady() && (n = handler.onRead(context, exportUUID, buffer)) != ExportHandler.READ_COMPLETE) {
                if (ExportHandler.READ_LATER == n) {
                    // More bytes to read, but not available yet. Sleep for bit and check again
                    Thread.sleep(READ_LATER_SLEEP_MILLIS);
                } else {
                    out.write(buffer, 0, n);
                }
            }
            if (n == ExportHandler.READ_COMPLETE) {
                // Status can still be set here only if the container has not committed it, because
                // headers were already flushed in beginExport.
                resp.setStatus(HttpServletResponse.SC_OK);
                // A false result is treated as the request having timed out before completion, so
                // the handler is told to abort.
                if (!ServletUtil.completeSilently(asyncContext, req, resp)) {
                    logger.info("HTTP request timeout: {}",
                            LogUtil.sanitize(requestURI.getPath()));
                    notifyHandlerOfAbort();
                }
            }
        } catch (final ResourceException e) {
            if (e.getCode() >= HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
                logger.error("Failed data export", e);
            } else {
                logger.info("Failed data export", e);
            }
            // Once headers are committed this status likely has no effect, but the request is
            // still completed and the handler notified.
            resp.setStatus(e.getCode());
            ServletUtil.completeSilently(asyncContext, req, resp);
            notifyHandlerOfAbort();
        } catch (final Exception e) {
            // Keeps the interrupt flag when Thread.sleep is interrupted.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.error("Unexpected data export failure", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            ServletUtil.completeSilently(asyncContext, req, resp);
            notifyHandlerOfAbort();
        }
    }

    /**
     * Invoked when an unhandled error occurs during data export.
     *
     * <p>Responds with status 500, completes the async context and notifies the handler of the abort.
     *
     * @param t The error which occured; Non-null.
     */
    @Override
    public void onError(final Throwable t) {
        // This method is called if an error occurs in write processing.
        logger.warn("Uncaught data export failure", t);
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        // Completes with the async context only, unlike the other error paths that also pass the
        // request and response.
        ServletUtil.completeSilently(asyncContext);
        notifyHandlerOfAbort();
    }

    /**
     * Notifies handler of export being aborted.
     */
    private void notifyHandlerOfAbort() {
        try {
            // onAbort may run more than once or after completion, and handlers are expected to
            // tolerate that. Any exception is logged and swallowed so cleanup paths never throw.
            handler.onAbort(context, exportUUID);
        } catch (final Exception e) {
            logger.info("Handler error onAbort", e);
        }
    }
}
