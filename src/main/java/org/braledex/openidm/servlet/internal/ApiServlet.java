/*
 * Each request runs on one router connection, which is closed when the request ends. The query
 * string is parsed once into a parameter map that the context, prepare and the answer shaping all
 * read. The body is read whole before dispatch, and the context, holding a new transaction id and
 * the signed-in caller, is built before any request is sent. Every request type passes through
 * prepare, and every resource answer through writeResource and content, which add the ETag, _id
 * and _rev and cut the content down to _fields. A ResourceException answers with its own code, and
 * any other runtime failure with a 500.
 */
package org.braledex.openidm.servlet.internal;

import static javax.servlet.http.HttpServletResponse.SC_CREATED;
import static javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
import static javax.servlet.http.HttpServletResponse.SC_METHOD_NOT_ALLOWED;
import static javax.servlet.http.HttpServletResponse.SC_OK;
import static org.braledex.json.resource.http.HttpUtils.*;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.braledex.http.routing.Version;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.Connection;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.CountPolicy;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.PatchOperation;
import org.braledex.json.resource.QueryFilters;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.SortKey;
import org.braledex.json.resource.http.HttpContext;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.services.TransactionId;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.services.context.TransactionIdContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.http.whiteboard.HttpWhiteboardConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HTTP API at {@code /openidm/*}: turns each HTTP request into a request to the router and writes the answer
 * as JSON. GET reads, or queries when {@code _queryFilter}, {@code _queryId} or {@code _queryExpression} is given;
 * PUT updates, or creates with {@code If-None-Match: *}; POST runs the {@code _action} ({@code create} creates);
 * PATCH patches with a JSON array of operations; DELETE deletes. {@code If-Match} is the expected revision and
 * {@code Accept-API-Version: resource=x.y} the resource version asked for. The caller is signed in by the
 * {@link SignIn} stand-in.
 */
@Component(name = "org.braledex.openidm.api.servlet", service = Servlet.class,
        property = HttpWhiteboardConstants.HTTP_WHITEBOARD_SERVLET_PATTERN + "=/openidm/*")
public class ApiServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(ApiServlet.class);
    /**
     * Parses request bodies; answers are written through JsonUtil's static writers.
     */
    private static final ObjectMapper MAPPER = JsonUtil.build();

    private static final String PARAM_PRETTY_PRINT = "_prettyPrint";
    /**
     * Read only for queries, where it is one of QUERY_PARAMETERS.
     */
    private static final String PARAM_COUNT_ONLY = "_countOnly";
    /** Parameters this servlet reads itself; they never become additional parameters. */
    private static final Set<String> OWN_PARAMETERS = Set.of(PARAM_ACTION, PARAM_FIELDS, PARAM_PRETTY_PRINT,
            "_mimeType");
    /**
     * Parameters that query sets on the request itself. Passing them to prepare as handled keeps
     * them from also being sent as additional parameters. Other requests pass an empty set, so on
     * those requests these names do become additional parameters.
     */
    private static final Set<String> QUERY_PARAMETERS = Set.of(PARAM_QUERY_FILTER, PARAM_QUERY_ID,
            PARAM_QUERY_EXPRESSION, PARAM_PAGE_SIZE, PARAM_PAGED_RESULTS_COOKIE, PARAM_PAGED_RESULTS_OFFSET,
            PARAM_SORT_KEYS, PARAM_TOTAL_PAGED_RESULTS_POLICY, PARAM_COUNT_ONLY);

    /**
     * HttpServlet is Serializable, and these collaborators are marked transient so they are left
     * out when it is serialized.
     */
    private final transient ConnectionFactory connectionFactory;
    private final transient SignIn signIn;

    /**
     * Creates the servlet.
     *
     * @param connectionFactory the router's connection factory for outside callers
     * @param signIn the sign-in stand-in
     */
    @Activate
    public ApiServlet(@Reference(target = "(component.name=org.braledex.openidm.router.servlet)")
            ConnectionFactory connectionFactory, @Reference SignIn signIn) {
        this.connectionFactory = connectionFactory;
        this.signIn = signIn;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The query string is parsed here rather than by the container, which would eat a form-encoded body.
        Map<String, List<String>> params = parameters(req.getQueryString());
        // Read before the try, so error answers are pretty-printed too.
        boolean pretty = "true".equalsIgnoreCase(first(params, PARAM_PRETTY_PRINT));
        // One connection per HTTP request, closed by try-with-resources on every outcome.
        try (Connection connection = connectionFactory.getConnection()) {
            // Read for every method, GET and DELETE included, though only create, update, action
            // and patch parse it. An IOException here or while writing is not caught and leaves
            // service.
            byte[] body = req.getInputStream().readAllBytes();
            // Built before dispatch, so a failed sign-in is answered as an error before any
            // request reaches the router.
            Context context = context(req, params);
            String method = req.getMethod().toUpperCase();
            // An undecodable path becomes a 400 through the ResourceException handler below.
            ResourcePath path = resourcePath(req);
            switch (method) {
            case "GET":
                // Any one of the three query parameters makes a GET a query. Without them the GET
                // is a read, and parameters such as _pageSize are passed on as additional
                // parameters.
                if (params.containsKey(PARAM_QUERY_FILTER) || params.containsKey(PARAM_QUERY_ID)
                        || params.containsKey(PARAM_QUERY_EXPRESSION)) {
                    query(connection, context, req, params, resp, path, pretty);
                } else {
                    writeResource(resp, SC_OK, connection.read(context,
                            prepare(Requests.newReadRequest(path), req, params, Set.of())), params, pretty);
                }
                break;
            case "PUT":
                // PUT managed/user/bob with If-None-Match: * creates bob in managed/user, the leaf
                // being the new id; the empty path has no leaf and is refused with 400. Any other
                // If-None-Match value, or none, makes the PUT an update.
                if ("*".equals(req.getHeader(HEADER_IF_NONE_MATCH))) {
                    if (path.isEmpty()) {
                        throw new BadRequestException("A create by PUT needs the id of the new resource in its path");
                    }
                    created(req, resp, path.parent(), connection.create(context, prepare(Requests.newCreateRequest(
                            path.parent(), path.leaf(), json(body)), req, params, Set.of())), params, pretty);
                } else {
                    // The If-Match revision becomes the expected revision; without the header it
                    // is null.
                    writeResource(resp, SC_OK, connection.update(context, prepare(Requests.newUpdateRequest(path,
                            json(body)), req, params, Set.of()).setRevision(revision(req))), params, pretty);
                }
                break;
            case "POST":
                String action = first(params, PARAM_ACTION);
                // A POST without _action, or with an empty one, is refused with 400.
                if (action == null || action.isEmpty()) {
                    throw new BadRequestException("A POST needs the parameter " + PARAM_ACTION);
                } else if ("create".equals(action)) {
                    // The create action carries no id: the path is the container and the handler
                    // picks the id, which created then uses for the Location header.
                    created(req, resp, path, connection.create(context, prepare(
                            Requests.newCreateRequest(path, json(body)), req, params, Set.of())), params, pretty);
                } else {
                    // Any other action answers with its JSON content as is, with 200 and without
                    // ETag or _fields shaping.
                    write(resp, SC_OK, connection.action(context, prepare(Requests.newActionRequest(path, action)
                            .setContent(json(body)), req, params, Set.of())).getJsonContent(), pretty);
                }
                break;
            case "PATCH":
                // The body must be a JSON array of patch operations.
                PatchOperation[] operations = PatchOperation.valueOfList(json(body)).toArray(new PatchOperation[0]);
                writeResource(resp, SC_OK, connection.patch(context, prepare(Requests.newPatchRequest(path,
                        operations), req, params, Set.of()).setRevision(revision(req))), params, pretty);
                break;
            case "DELETE":
                writeResource(resp, SC_OK, connection.delete(context, prepare(Requests.newDeleteRequest(path),
                        req, params, Set.of()).setRevision(revision(req))), params, pretty);
                break;
            default:
                // HEAD, OPTIONS and every other method are answered with 405.
                throw ResourceException.newResourceException(SC_METHOD_NOT_ALLOWED,
                        "Method " + method + " is not supported");
            }
        } catch (ResourceException e) {
            // Only server errors are logged; client errors such as 400 or 404 are only answered.
            if (e.isServerError()) {
                logger.warn("{} {} failed", req.getMethod(), req.getRequestURI(), e);
            }
            writeError(resp, e, pretty);
        } catch (RuntimeException e) {
            logger.error("{} {} failed", req.getMethod(), req.getRequestURI(), e);
            // Any other runtime failure becomes a 500 carrying its message; a null message becomes
            // the text "null".
            writeError(resp, new InternalServerErrorException(String.valueOf(e.getMessage()), e), pretty);
        }
    }

    /** Builds the request's context: transaction, outside HTTP client, HTTP request, caller, attributes. */
    private Context context(HttpServletRequest req, Map<String, List<String>> params) throws ResourceException {
        // Every value of each header is kept, in the order the container lists them.
        Map<String, List<String>> headers = new LinkedHashMap<>();
        for (String name : Collections.list(req.getHeaderNames())) {
            headers.put(name, Collections.list(req.getHeaders(name)));
        }
        // Each HTTP request starts a new root context with a fresh transaction id.
        Context context = new TransactionIdContext(new RootContext(), new TransactionId());
        // Marked as an external client using http, then wrapped with the HTTP method, URI, headers
        // and parsed query parameters.
        context = new HttpContext(ClientContext.newExternalClientContext(context, "http"), req.getMethod(),
                req.getRequestURI(), headers, params);
        // The caller named by the username header is signed in on top of that context, and the
        // returned context is the one every request carries.
        return signIn.signIn(context, req.getHeader(SignIn.HEADER_USERNAME));
    }

    /** Returns the path after {@code /openidm}, still encoded, as a resource path. */
    private static ResourcePath resourcePath(HttpServletRequest req) throws BadRequestException {
        String uri = req.getRequestURI();
        // Math.min keeps substring in range when the URI is shorter than the context path plus
        // servlet path.
        int start = Math.min(uri.length(), req.getContextPath().length() + req.getServletPath().length());
        try {
            // The remainder is still percent-encoded; an empty remainder gives the empty path, the
            // router's root.
            return ResourcePath.valueOf(uri.substring(start));
        } catch (IllegalArgumentException e) {
            // A bad escape reaches the client as a 400 carrying the parser's message.
            throw new BadRequestException(e.getMessage());
        }
    }

    private void query(Connection connection, Context context, HttpServletRequest req,
            Map<String, List<String>> params, HttpServletResponse resp, ResourcePath path, boolean pretty)
            throws ResourceException, IOException {
        QueryRequest request = prepare(Requests.newQueryRequest(path), req, params, QUERY_PARAMETERS);
        // Every IllegalArgumentException in here becomes a 400. This covers a bad filter, a
        // non-numeric page size or offset (NumberFormatException is one), an unknown count policy
        // and a sort key that cannot be parsed.
        try {
            String filter = first(params, PARAM_QUERY_FILTER);
            if (filter != null) {
                request.setQueryFilter(QueryFilters.parse(filter));
            }
            // Absent string parameters set null, and absent numbers set 0 through intParameter.
            request.setQueryId(first(params, PARAM_QUERY_ID));
            request.setQueryExpression(first(params, PARAM_QUERY_EXPRESSION));
            request.setPageSize(intParameter(params, PARAM_PAGE_SIZE));
            request.setPagedResultsOffset(intParameter(params, PARAM_PAGED_RESULTS_OFFSET));
            request.setPagedResultsCookie(first(params, PARAM_PAGED_RESULTS_COOKIE));
            String policy = first(params, PARAM_TOTAL_PAGED_RESULTS_POLICY);
            if (policy != null && !policy.isEmpty()) {
                // The policy name is trimmed and upper-cased, so "exact" selects EXACT.
                request.setTotalPagedResultsPolicy(CountPolicy.valueOf(policy.trim().toUpperCase()));
            }
            // Sort keys may be repeated or comma-separated: "_sortKeys=name,age" gives two keys.
            for (String key : values(params, PARAM_SORT_KEYS)) {
                request.addSortKey(SortKey.valueOf(key));
            }
            request.setCountOnly("true".equalsIgnoreCase(first(params, PARAM_COUNT_ONLY)));
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Invalid query: " + e.getMessage(), e);
        }
        List<Object> results = new ArrayList<>();
        // The handler returns true for every resource, so all of them are collected. Each is
        // shaped by the request's fields, like a single resource answer.
        QueryResponse response = connection.query(context, request, resource -> {
            results.add(content(resource, request.getFields()).getObject());
            return true;
        });
        // An ordered map keeps the keys in this order in the JSON answer.
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", results);
        // resultCount is the number collected here, not the total that the policy may report.
        answer.put("resultCount", results.size());
        answer.put("pagedResultsCookie", response.getPagedResultsCookie());
        answer.put("totalPagedResultsPolicy", response.getTotalPagedResultsPolicy().toString());
        answer.put("totalPagedResults", response.getTotalPagedResults());
        answer.put("remainingPagedResults", response.getRemainingPagedResults());
        write(resp, SC_OK, new JsonValue(answer), pretty);
    }

    /**
     * Adds what every request takes from HTTP: {@code _fields}, the resource version and the other parameters
     * (except the servlet's own and the given ones) as additional parameters.
     */
    private static <R extends Request> R prepare(R request, HttpServletRequest req, Map<String, List<String>> params,
            Set<String> handled) throws BadRequestException {
        // Fields may be repeated or comma-separated, as in _fields=name,email.
        for (String field : values(params, PARAM_FIELDS)) {
            request.addField(field);
        }
        // Null when the version header is absent or has no resource part.
        request.setResourceVersion(resourceVersion(req));
        for (Map.Entry<String, List<String>> parameter : params.entrySet()) {
            String name = parameter.getKey();
            // Every other parameter becomes an additional parameter with its values joined by
            // commas: "?foo=1&foo=2" sends foo as "1,2".
            if (!OWN_PARAMETERS.contains(name) && !handled.contains(name)) {
                request.setAdditionalParameter(name, String.join(",", parameter.getValue()));
            }
        }
        return request;
    }

    /** Reads {@code resource=x.y} of the {@code Accept-API-Version} header; {@code null} when absent. */
    private static Version resourceVersion(HttpServletRequest req) throws BadRequestException {
        String header = req.getHeader(HEADER_X_VERSION_API);
        if (header == null) {
            return null;
        }
        // For "protocol=2.0,resource=1.0" the result is 1.0. The first resource part decides, and
        // a value that Version cannot parse is a 400; a header without a resource part gives null.
        for (String part : header.split(",")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("resource")) {
                try {
                    return Version.version(pair[1]);
                } catch (IllegalArgumentException e) {
                    throw new BadRequestException("Invalid " + HEADER_X_VERSION_API + " header: " + header);
                }
            }
        }
        return null;
    }

    /** Parses a query string into its decoded parameters, each with all its values. */
    static Map<String, List<String>> parameters(String query) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        // "a=1&a=2&b&c=x+y%21" gives a [1, 2], b [""] and c ["x y!"]. Empty pairs from "&&" are
        // skipped, and a null query gives an empty map.
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (!pair.isEmpty()) {
                // Only the first '=' splits a pair, so a value may itself contain '='.
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
            }
        }
        return params;
    }

    /** The first value of a parameter, or {@code null}. */
    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        // Null also for a name present with no values, which parameters never produces.
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** The comma-separated values of a parameter, over all its occurrences. */
    private static List<String> values(Map<String, List<String>> params, String name) {
        List<String> values = new ArrayList<>();
        // "_fields=a,b&_fields= c" gives [a, b, c]; blank pieces are dropped and the others
        // trimmed.
        for (String parameter : params.getOrDefault(name, List.of())) {
            for (String value : parameter.split(",")) {
                if (!value.isBlank()) {
                    values.add(value.trim());
                }
            }
        }
        return values;
    }

    private static int intParameter(Map<String, List<String>> params, String name) {
        String value = first(params, name);
        // Missing or empty gives 0. A non-number throws NumberFormatException, which query turns
        // into a 400.
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    /** The revision of {@code If-Match}, unquoted; {@code null} when absent or {@code *}. */
    private static String revision(HttpServletRequest req) {
        String value = req.getHeader(HEADER_IF_MATCH);
        // Null, meaning no expected revision, both without the header and for "*".
        if (value == null || value.trim().equals("*")) {
            return null;
        }
        value = value.trim();
        // The length check keeps a lone quote character from being cut. "\"3\"" gives 3, and an
        // unquoted 3 stays 3.
        return value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")
                ? value.substring(1, value.length() - 1) : value;
    }

    /** Parses a JSON body; an empty body is JSON null. */
    private static JsonValue json(byte[] body) throws BadRequestException {
        try {
            // An empty body gives JSON null rather than a parse error; any parse failure is a 400
            // carrying the parser's message.
            return new JsonValue(body.length == 0 ? null : MAPPER.readValue(body, Object.class));
        } catch (IOException e) {
            throw new BadRequestException("The body is not valid JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Returns a copy of the resource's content with its {@code _id} and {@code _rev}, reduced to the requested
     * fields. Fields with wildcards are the handler's to interpret: then the content is left whole.
     */
    private static JsonValue content(ResourceResponse resource, List<JsonPointer> fields) {
        // Works on a copy, so adding _id and _rev never changes the handler's response.
        JsonValue content = resource.getContent().copy();
        // Lists, strings and null are returned as they are, without _id, _rev or field filtering.
        if (!content.isMap()) {
            return content;
        }
        // _id and _rev are added only when the content lacks them, so the handler's own values
        // win.
        if (resource.getId() != null && !content.isDefined(ResourceResponse.FIELD_CONTENT_ID)) {
            content.put(ResourceResponse.FIELD_CONTENT_ID, resource.getId());
        }
        if (resource.getRevision() != null && !content.isDefined(ResourceResponse.FIELD_CONTENT_REVISION)) {
            content.put(ResourceResponse.FIELD_CONTENT_REVISION, resource.getRevision());
        }
        // No fields means the whole content, and so does any field containing "*".
        if (fields.isEmpty() || fields.stream().anyMatch(field -> field.toString().contains("*"))) {
            return content;
        }
        // _id and _rev are kept in every filtered answer, ahead of the requested fields.
        JsonValue filtered = new JsonValue(new LinkedHashMap<String, Object>());
        for (String name : List.of(ResourceResponse.FIELD_CONTENT_ID, ResourceResponse.FIELD_CONTENT_REVISION)) {
            if (content.isDefined(name)) {
                filtered.put(name, content.get(name).getObject());
            }
        }
        for (JsonPointer field : fields) {
            JsonValue value = content.get(field);
            // Missing fields are left out, and an empty pointer, which would mean the whole
            // content, is skipped. putPermissive creates the parents a nested field needs, so
            // /name/first gives {"name":{"first":...}}.
            if (value != null && !field.isEmpty()) {
                filtered.putPermissive(field, value.getObject());
            }
        }
        return filtered;
    }

    private void created(HttpServletRequest req, HttpServletResponse resp, ResourcePath container,
            ResourceResponse resource, Map<String, List<String>> params, boolean pretty) throws IOException {
        // Location is the container plus the new id under the servlet's own prefix: container
        // managed/user and id bob end in /managed/user/bob. Without an id there is no Location.
        if (resource.getId() != null) {
            resp.setHeader("Location", req.getContextPath() + req.getServletPath() + "/"
                    + container.child(resource.getId()));
        }
        writeResource(resp, SC_CREATED, resource, params, pretty);
    }

    private void writeResource(HttpServletResponse resp, int status, ResourceResponse resource,
            Map<String, List<String>> params, boolean pretty) throws IOException {
        if (resource.getRevision() != null) {
            // The revision is quoted as an entity tag, the form that revision() unquotes when it
            // comes back in If-Match.
            resp.setHeader(HEADER_ETAG, "\"" + resource.getRevision() + "\"");
        }
        // Single-resource answers take their fields from the parameters; query results use the
        // query request's own fields instead.
        List<JsonPointer> fields = new ArrayList<>();
        for (String field : values(params, PARAM_FIELDS)) {
            fields.add(new JsonPointer(field));
        }
        write(resp, status, content(resource, fields), pretty);
    }

    private static void writeError(HttpServletResponse resp, ResourceException e, boolean pretty)
            throws IOException {
        // A code outside 400 to 599, such as 0 or 302, is answered with
        // ResourceException.INTERNAL_ERROR, while the body still carries the exception's own JSON.
        int status = e.getCode() >= 400 && e.getCode() < 600 ? e.getCode() : ResourceException.INTERNAL_ERROR;
        write(resp, status, e.toJsonValue(), pretty);
    }

    private static void write(HttpServletResponse resp, int status, JsonValue json, boolean pretty)
            throws IOException {
        // Once the response is committed its status and headers can no longer change, so nothing
        // more is written.
        if (resp.isCommitted()) {
            return;
        }
        String text;
        try {
            text = pretty ? JsonUtil.writePrettyValueAsString(json) : JsonUtil.writeValueAsString(json);
        } catch (JsonProcessingException e) {
            // If the value cannot be serialized, a fixed 500 body replaces it.
            status = SC_INTERNAL_SERVER_ERROR;
            text = "{\"code\":500,\"reason\":\"Internal Server Error\",\"message\":\"The answer is not JSON\"}";
        }
        // Drops anything buffered but not yet sent, so only this answer goes out.
        resp.resetBuffer();
        resp.setStatus(status);
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        // Every answer, error or not, is marked no-cache.
        resp.setHeader("Cache-Control", "no-cache");
        resp.getWriter().write(text);
    }
}
