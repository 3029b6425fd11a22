// Stand-in for the maker's library org.braledex.json.resource.http: only the members this program calls.
package org.braledex.json.resource.http;

import static org.braledex.json.resource.http.HttpUtils.*;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.CountPolicy;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.PatchOperation;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.ServiceUnavailableException;
import org.braledex.json.resource.SortKey;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.services.context.Context;
import org.braledex.util.Function;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/** A CREST client over HTTP: requests become HTTP requests, HTTP answers become responses or exceptions. */
public final class CrestHttp {

    private CrestHttp() {
    }

    /**
     * Returns a request handler which sends each request over HTTP, to the resource at the request's path below
     * the base URI, and reads the answer.
     *
     * <ul>
     * <li>read: GET; query: GET with {@code _queryFilter}, {@code _queryId} or {@code _queryExpression} and the
     * paging parameters;</li>
     * <li>create: PUT to the new id with {@code If-None-Match: *}, or POST with {@code _action=create} when the
     * server chooses the id; update: PUT; patch: PATCH; delete: DELETE (the revision goes in
     * {@code If-Match});</li>
     * <li>action: POST with {@code _action}.</li>
     * </ul>
     *
     * @param handler the HTTP client
     * @param baseUri the URI the resource paths are relative to, such as {@code https://host/openidm/}
     * @return the request handler
     */
    public static RequestHandler newRequestHandler(Handler handler, URI baseUri) {
        return new HttpRequestHandler(handler, baseUri);
    }

    private static final class HttpRequestHandler implements RequestHandler {

        private final Handler handler;
        private final String base;

        HttpRequestHandler(Handler handler, URI baseUri) {
            this.handler = handler;
            String uri = baseUri.toString();
            this.base = uri.endsWith("/") ? uri : uri + "/";
        }

        @Override
        public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
            Map<String, String> parameters = parameters(request);
            parameters.put(PARAM_ACTION, request.getAction());
            Request http = newHttpRequest("POST", request, request.getResourcePathObject(), parameters);
            if (!request.getContent().isNull()) {
                http.setEntity(request.getContent().getObject());
            }
            return send(context, http, response -> Responses.newActionResponse(new JsonValue(json(response))));
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
            Map<String, String> parameters = parameters(request);
            Request http;
            if (request.getNewResourceId() != null) {
                http = newHttpRequest("PUT", request,
                        request.getResourcePathObject().child(request.getNewResourceId()), parameters);
                http.getHeaders().put(HEADER_IF_NONE_MATCH, "*");
            } else {
                parameters.put(PARAM_ACTION, "create");
                http = newHttpRequest("POST", request, request.getResourcePathObject(), parameters);
            }
            http.setEntity(request.getContent().getObject());
            return send(context, http, CrestHttp::resourceResponse);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
            Request http = newHttpRequest("DELETE", request, request.getResourcePathObject(), parameters(request));
            ifMatch(http, request.getRevision());
            return send(context, http, CrestHttp::resourceResponse);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
            Request http = newHttpRequest("PATCH", request, request.getResourcePathObject(), parameters(request));
            ifMatch(http, request.getRevision());
            List<Object> operations = new ArrayList<>();
            for (PatchOperation operation : request.getPatchOperations()) {
                operations.add(operation.toJsonValue().getObject());
            }
            http.setEntity(operations);
            return send(context, http, CrestHttp::resourceResponse);
        }

        @Override
        public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
                QueryResourceHandler resourceHandler) {
            Map<String, String> parameters = parameters(request);
            if (request.getQueryFilter() != null) {
                parameters.put(PARAM_QUERY_FILTER, request.getQueryFilter().toString());
            }
            if (request.getQueryId() != null) {
                parameters.put(PARAM_QUERY_ID, request.getQueryId());
            }
            if (request.getQueryExpression() != null) {
                parameters.put(PARAM_QUERY_EXPRESSION, request.getQueryExpression());
            }
            if (request.getPageSize() > 0) {
                parameters.put(PARAM_PAGE_SIZE, String.valueOf(request.getPageSize()));
            }
            if (request.getPagedResultsCookie() != null) {
                parameters.put(PARAM_PAGED_RESULTS_COOKIE, request.getPagedResultsCookie());
            }
            if (request.getPagedResultsOffset() > 0) {
                parameters.put(PARAM_PAGED_RESULTS_OFFSET, String.valueOf(request.getPagedResultsOffset()));
            }
            if (!request.getSortKeys().isEmpty()) {
                List<String> keys = new ArrayList<>();
                for (SortKey key : request.getSortKeys()) {
                    keys.add(key.toString());
                }
                parameters.put(PARAM_SORT_KEYS, String.join(",", keys));
            }
            if (request.getTotalPagedResultsPolicy() != CountPolicy.NONE) {
                parameters.put(PARAM_TOTAL_PAGED_RESULTS_POLICY, request.getTotalPagedResultsPolicy().toString());
            }
            Request http = newHttpRequest("GET", request, request.getResourcePathObject(), parameters);
            return send(context, http, response -> queryResponse(response, resourceHandler));
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
            Request http = newHttpRequest("GET", request, request.getResourcePathObject(), parameters(request));
            return send(context, http, CrestHttp::resourceResponse);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
            Request http = newHttpRequest("PUT", request, request.getResourcePathObject(), parameters(request));
            ifMatch(http, request.getRevision() != null ? request.getRevision() : "*");
            http.setEntity(request.getContent().getObject());
            return send(context, http, CrestHttp::resourceResponse);
        }

        private static Map<String, String> parameters(org.braledex.json.resource.Request request) {
            Map<String, String> parameters = new LinkedHashMap<>(request.getAdditionalParameters());
            if (!request.getFields().isEmpty()) {
                List<String> fields = new ArrayList<>();
                for (JsonPointer field : request.getFields()) {
                    fields.add(field.toString());
                }
                parameters.put(PARAM_FIELDS, String.join(",", fields));
            }
            return parameters;
        }

        private static void ifMatch(Request http, String revision) {
            if (revision != null) {
                http.getHeaders().put(HEADER_IF_MATCH, revision.equals("*") ? "*" : "\"" + revision + "\"");
            }
        }

        private Request newHttpRequest(String method, org.braledex.json.resource.Request request, ResourcePath path,
                Map<String, String> parameters) {
            StringBuilder uri = new StringBuilder(base).append(path.toString());
            char separator = '?';
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                if (parameter.getValue() == null) {
                    continue;
                }
                uri.append(separator).append(encode(parameter.getKey())).append('=')
                        .append(encode(parameter.getValue()));
                separator = '&';
            }
            Request http = new Request().setMethod(method).setUri(uri.toString());
            String version = "protocol=" + DEFAULT_PROTOCOL_VERSION;
            if (request.getResourceVersion() != null) {
                version += ",resource=" + request.getResourceVersion();
            }
            http.getHeaders().put(HEADER_X_VERSION_API, version);
            http.getHeaders().put("Accept", "application/json");
            return http;
        }

        private static String encode(String value) {
            return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
        }

        private <V> Promise<V, ResourceException> send(Context context, Request http,
                Function<Response, V, ResourceException> onSuccess) {
            Promise<Response, NeverThrowsException> answer;
            try {
                answer = handler.handle(context, http);
            } catch (RuntimeException e) {
                return new ServiceUnavailableException("Cannot send " + http + ": " + e.getMessage(), e).asPromise();
            }
            return answer.thenAsync(response -> {
                try {
                    if (response.getStatus() != null && response.getStatus().isSuccessful()) {
                        return Promises.newResultPromise(onSuccess.apply(response));
                    }
                    return Promises.newExceptionPromise(failure(http, response));
                } catch (ResourceException e) {
                    return Promises.newExceptionPromise(e);
                } finally {
                    response.close();
                }
            }, e -> Promises.newExceptionPromise(new InternalServerErrorException(e)));
        }
    }

    /** Returns the JSON body of an answer ({@code null} for an empty body). */
    private static Object json(Response response) throws ResourceException {
        try {
            return response.getEntity().getJson();
        } catch (IOException e) {
            throw new InternalServerErrorException("The answer is not JSON: " + e.getMessage(), e);
        }
    }

    private static ResourceResponse resourceResponse(Response response) throws ResourceException {
        JsonValue content = new JsonValue(json(response));
        return resourceResponse(content, response.getHeaders().getFirst(HEADER_ETAG));
    }

    private static ResourceResponse resourceResponse(JsonValue content, String etag) {
        String id = content.isMap() ? content.get(ResourceResponse.FIELD_CONTENT_ID).asString() : null;
        String revision = content.isMap() ? content.get(ResourceResponse.FIELD_CONTENT_REVISION).asString() : null;
        if (revision == null && etag != null) {
            revision = etag.startsWith("\"") && etag.endsWith("\"") && etag.length() > 1
                    ? etag.substring(1, etag.length() - 1) : etag;
        }
        return Responses.newResourceResponse(id, revision, content);
    }

    private static QueryResponse queryResponse(Response response, QueryResourceHandler resourceHandler)
            throws ResourceException {
        JsonValue body = new JsonValue(json(response));
        if (!body.isMap()) {
            throw new InternalServerErrorException("The answer to a query is not a JSON object");
        }
        for (JsonValue result : body.get("result")) {
            if (!resourceHandler.handleResource(resourceResponse(result, null))) {
                break;
            }
        }
        CountPolicy policy = CountPolicy.NONE;
        String policyName = body.get("totalPagedResultsPolicy").asString();
        if (policyName != null) {
            try {
                policy = CountPolicy.valueOf(policyName.toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new InternalServerErrorException("Unknown count policy in answer: " + policyName);
            }
        }
        return Responses.newQueryResponse(body.get("pagedResultsCookie").asString(), policy,
                count(body, "totalPagedResults"), count(body, "remainingPagedResults"));
    }

    private static int count(JsonValue body, String field) {
        Object value = body.get(field).getObject();
        return value instanceof Number ? ((Number) value).intValue() : QueryResponse.NO_COUNT;
    }

    /** Turns a failed HTTP answer into the exception it reports ({@code {code, reason, message, detail}}). */
    private static ResourceException failure(Request http, Response response) {
        int code = response.getStatus() != null ? response.getStatus().getCode() : ResourceException.UNAVAILABLE;
        Exception cause = response.getCause();
        JsonValue body;
        try {
            body = new JsonValue(response.getEntity().getJson());
        } catch (IOException | RuntimeException e) {
            body = new JsonValue(null);
        }
        if (body.isMap() && body.get("code").getObject() instanceof Number) {
            code = ((Number) body.get("code").getObject()).intValue();
        }
        String message = body.isMap() ? body.get("message").asString() : null;
        if (message == null) {
            message = cause != null ? http + " failed: " + cause.getMessage()
                    : http + " failed with " + response.getStatus();
        }
        ResourceException exception = ResourceException.newResourceException(code, message, cause);
        if (body.isMap() && !body.get("detail").isNull()) {
            exception.setDetail(body.get("detail").copy());
        }
        return exception;
    }
}
