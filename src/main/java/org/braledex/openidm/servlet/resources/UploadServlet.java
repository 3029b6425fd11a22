/*
 * Serves multipart uploads under an alias that the constructor registers with the servlet
 * registration. A POST first picks an upload handler by path prefix, then authenticates through
 * the auth filter and the transaction-id filter, and then reads the whole body into memory and
 * splits it into parts. Each part that has a filename is fed to the handler one line at a time,
 * between onBegin and onEnd, with onAbort called when a step fails. The random UUIDs of the
 * uploaded files come back as JSON. The handler list changes at runtime and is read again on each
 * request.
 */
package org.braledex.openidm.servlet.resources;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.braledex.http.Filter;
import org.braledex.http.filter.TransactionIdInboundFilter;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.http.HttpContextFactory;
import org.braledex.openidm.core.IdentityServer;
import org.braledex.openidm.servletregistration.ServletRegistration;
import org.braledex.openidm.servletregistration.ServletUtil;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.services.context.Context;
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
 * HTTP servlet for uploads, {@code POST <alias><handler sub path>/...} with a {@code multipart/form-data} body:
 * authenticates the request, then hands each file part to the matching {@link UploadHandler}. Answers
 * {@code {"importUUIDs": [<one UUID per file>]}}, or the error as JSON.
 */
@Component(name = "org.braledex.openidm.upload", configurationPolicy = ConfigurationPolicy.IGNORE)
public class UploadServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(UploadServlet.class);

    /** This servlet's default mount alias. */
    static final String DEFAULT_ALIAS = "/upload";

    /**
     * Captures the boundary value from the Content-Type header, with or without quotes, stopping
     * at a quote or semicolon.
     */
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    /**
     * Only quoted name and filename parameters of Content-Disposition are matched, and the
     * parameter names are matched case-sensitively.
     */
    private static final Pattern DISPOSITION_PARAMETER = Pattern.compile(";\\s*(name|filename)=\"([^\"]*)\"");
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    private final String alias;
    private final Filter authFilter;
    private final HttpContextFactory httpContextFactory;
    private final ServletRegistration servletRegistration;
    private final TransactionIdInboundFilter transactionIdInboundFilter;

    /** Services that take uploads, looked up on each request. */
    @Reference(policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.AT_LEAST_ONE)
    final List<UploadHandler> uploadHandlers = Collections.synchronizedList(new ArrayList<>());

    /**
     * Creates and registers the servlet.
     *
     * @param httpContextFactory the factory of request contexts
     * @param authFilter the authentication filter
     * @param servletRegistration the servlet registration
     */
    @Activate
    public UploadServlet(@Reference HttpContextFactory httpContextFactory,
            @Reference(target = "(component.name=org.braledex.openidm.auth.config)") Filter authFilter,
            @Reference ServletRegistration servletRegistration) {
        final IdentityServer identityServer = IdentityServer.getInstance();
        this.httpContextFactory = httpContextFactory;
        this.authFilter = authFilter;
        this.servletRegistration = servletRegistration;
        // Incoming transaction-id headers are trusted only when this property is set to true; it
        // defaults to false.
        this.transactionIdInboundFilter = new TransactionIdInboundFilter(Boolean.parseBoolean(
                identityServer.getProperty("org.braledex.http.TrustTransactionHeader", "false")));
        this.alias = identityServer.getProperty("openidm.servlet.upload.alias", DEFAULT_ALIAS);
        try {
            // A registration failure becomes a ComponentException, so the component does not
            // activate.
            servletRegistration.registerServlet(alias, this, new Hashtable<>(), false);
        } catch (RuntimeException e) {
            throw new ComponentException("Activation failed", e);
        }
    }

    /** Unregisters the servlet. */
    @Deactivate
    void deactivate() {
        servletRegistration.unregisterServlet(this);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The handler is chosen before authentication, so a path that no handler serves gets 404
        // without signing anyone in.
        final UploadHandler handler = getHandler(req);
        if (handler == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        resp.setHeader("Cache-Control", "no-cache,no-store");
        final Context context;
        try {
            // When authentication fails, only the exception's code is set as the status and no
            // body is written.
            context = ServletUtil.authenticateRequest(req, resp, true, authFilter, transactionIdInboundFilter,
                    httpContextFactory);
        } catch (ResourceException e) {
            resp.setStatus(e.getCode());
            return;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when InterruptedException was thrown.
            Thread.currentThread().interrupt();
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        try {
            final List<String> uuids = new ArrayList<>();
            final URI requestURI = ServletUtil.createRequestURI(req, true);
            // Parts without a filename, such as plain form fields, are skipped. UUIDs are listed
            // in body order. If a later file fails, the error replaces the whole response, even
            // though earlier files have already reached onEnd.
            for (Part part : parts(req)) {
                if (part.filename != null) {
                    uuids.add(upload(context, handler, part, requestURI));
                }
            }
            write(resp, HttpServletResponse.SC_OK,
                    JsonValue.json(JsonValue.object(JsonValue.field("importUUIDs", uuids))));
        } catch (ResourceException e) {
            // Only 5xx errors are logged; client errors are just returned as JSON.
            if (e.isServerError()) {
                logger.error("Failed upload", e);
            }
            write(resp, e.getCode(), e.toJsonValue());
        }
    }

    /** Hands one file to the handler, line by line; returns its upload UUID. */
    private static String upload(Context context, UploadHandler handler, Part part, URI requestURI)
            throws ResourceException {
        // The content type is checked before onBegin, so a 415 rejection never reaches onBegin or
        // onAbort.
        if (!handler.isSupportedContentType(part.contentType)) {
            throw ResourceException.newResourceException(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE,
                    "Unsupported content type: " + part.contentType);
        }
        final String uuid = UUID.randomUUID().toString();
        try {
            handler.onBegin(context, uuid, part.contentType, part.name, part.filename, requestURI);
            // Splits on LF, drops a CR just before it, and skips empty lines. For example, bytes
            // "a\r\n\nb" give end 1 at i=2 (line "a"), nothing at i=3, and line "b" at i=5, the
            // end of the content.
            int start = 0;
            for (int i = 0; i <= part.content.length; i++) {
                if (i == part.content.length || part.content[i] == '\n') {
                    final int end = i > start && part.content[i - 1] == '\r' ? i - 1 : i;
                    if (end > start) {
                        final byte[] line = new byte[end - start];
                        System.arraycopy(part.content, start, line, 0, line.length);
                        handler.onData(context, uuid, line, line.length, part.charset);
                    }
                    start = i + 1;
                }
            }
            handler.onEnd(context, uuid, part.contentType, part.name, part.filename, requestURI);
            return uuid;
        } catch (ResourceException | RuntimeException e) {
            handler.onAbort(context, uuid);
            throw e instanceof ResourceException ? (ResourceException) e
                    : new InternalServerErrorException("Upload failed: " + e.getMessage(), e);
        }
    }

    /** Reads the parts of a {@code multipart/form-data} body. */
    private static List<Part> parts(HttpServletRequest req) throws IOException, BadRequestException {
        final String type = req.getContentType();
        final Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
        // The multipart/form-data prefix is compared case-insensitively, and a boundary parameter
        // is required.
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data") || !boundary.find()) {
            throw new BadRequestException("Expected a multipart/form-data body");
        }
        final byte[] body = req.getInputStream().readAllBytes();
        // ISO-8859-1 maps each boundary character to exactly one byte, so the delimiter can be
        // searched for as raw bytes.
        final byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        final List<Part> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            // The 2 skips the CRLF that follows the delimiter line.
            final int partStart = at + delimiter.length + 2;
            final int next = indexOf(body, delimiter, partStart);
            // The closing "--boundary--" has no delimiter after it, so reaching it ends the loop.
            // Any preamble before the first delimiter and any epilogue after the last are ignored.
            if (next < 0 || partStart > body.length) {
                break;
            }
            // A part whose blank line ending the headers is missing, or lies beyond the next
            // delimiter, is rejected as 400.
            final int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headersEnd < 0 || headersEnd > next) {
                throw new BadRequestException("Malformed multipart body");
            }
            final Map<String, String> headers = new LinkedHashMap<>();
            // Header names are lowercased so that Part can look up "content-disposition" and
            // "content-type".
            for (String line : new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8)
                    .split("\r\n")) {
                final int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            // next - 2 drops the CRLF before the next delimiter. Math.max keeps the length from
            // going negative: with headersEnd + 4 = 100 and next = 100, the end is 100 and the
            // content is empty.
            final int contentEnd = Math.max(headersEnd + 4, next - 2);
            final byte[] content = new byte[contentEnd - headersEnd - 4];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            parts.add(new Part(headers, content));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Returns the upload handler whose sub path the request's path falls under, or {@code null}. */
    private UploadHandler getHandler(HttpServletRequest request) {
        final String requestURI = request.getRequestURI();
        for (UploadHandler handler : uploadHandlers) {
            // The first handler in list order wins. With alias "/upload" and sub path "/csv",
            // "/upload/csv" and "/upload/csv/x" match, but "/upload/csvx" does not.
            final String handlerURIPrefix = alias + handler.getRouteSubPath();
            if (requestURI.equals(handlerURIPrefix) || requestURI.startsWith(handlerURIPrefix + "/")) {
                return handler;
            }
        }
        return null;
    }

    private static void write(HttpServletResponse resp, int status, JsonValue json) throws IOException {
        // Status, content type and encoding are set before the writer is taken, so the writer uses
        // UTF-8.
        resp.setStatus(status);
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(JsonUtil.writeValueAsString(json));
    }

    /** A part of a multipart body. */
    private static final class Part {
        private final String name;
        private final String filename;
        private final String contentType;
        private final Charset charset;
        private final byte[] content;

        /**
         * If a parameter repeats, the last value wins. A part with no Content-Type is treated as
         * text/plain, and its charset comes from the Content-Type's charset parameter when the JVM
         * supports it, otherwise UTF-8.
         */
        private Part(Map<String, String> headers, byte[] content) {
            final Matcher parameter = DISPOSITION_PARAMETER.matcher(headers.getOrDefault("content-disposition", ""));
            String partName = null;
            String partFilename = null;
            while (parameter.find()) {
                if ("name".equals(parameter.group(1))) {
                    partName = parameter.group(2);
                } else {
                    partFilename = parameter.group(2);
                }
            }
            this.name = partName;
            this.filename = partFilename;
            this.contentType = headers.getOrDefault("content-type", "text/plain");
            final Matcher charsetMatcher = CHARSET.matcher(contentType);
            this.charset = charsetMatcher.find() && Charset.isSupported(charsetMatcher.group(1))
                    ? Charset.forName(charsetMatcher.group(1)) : StandardCharsets.UTF_8;
            this.content = content;
        }
    }
}
