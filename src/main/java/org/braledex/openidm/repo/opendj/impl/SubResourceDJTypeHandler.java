/*
 * Rewrites the resource path of each repository request before passing it to the inherited
 * handler, so that sub-resources are stored under a concrete path built from a configured
 * template. Read, delete and query fill the template's {name} placeholders from URI template
 * variables found in the request context. Create and update fill them from same-named string
 * fields in the request content. Each handler copies the incoming request, resolves the new path
 * asynchronously, sets it on the copy and only then calls the parent with that copy. A path that
 * matches no configured prefix, or a placeholder with no value, fails with a bad-request error
 * before the parent is reached, and actions are always rejected.
 */
package org.braledex.openidm.repo.opendj.impl;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.braledex.http.routing.UriRouterContext;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Ability to access a subResource over the repo service. The repo path of a request is derived from the configured
 * path template, filled in from the request context or content. Actions are not supported.
 */
class SubResourceDJTypeHandler extends ExplicitDJTypeHandler {

    /**
     * Matches each {name} placeholder non-greedily, with group 1 holding the name, so
     * "users/{userId}/devices/{deviceId}" yields userId and then deviceId.
     */
    private static final Pattern PARAM_PATTERN = Pattern.compile("\\{(.+?)\\}");
    /**
     * Keys are substrings searched for in the request path; values are the templates whose
     * placeholders get filled in.
     */
    private final Map<String, String> prefixToTemplate;

    /**
     * Constructor for building TypeHandler.
     *
     * @param repoResource        the path, relative to the resourceCollection that is the root of this handler's path
     * @param repo                the underlying service the TypeHandler relies on
     * @param config              JsonValue config of this TypeHandler
     * @param commands            JsonValue commands section
     * @param prefixToTemplate    mapping from path prefix to subResource path template configured for service
     */
    SubResourceDJTypeHandler(ResourcePath repoResource,
                             RequestHandler repo,
                             JsonValue config,
                             JsonValue commands,
                             Map<String, String> prefixToTemplate) throws IOException {
        super(repoResource, repo, config, commands);
        this.prefixToTemplate = prefixToTemplate;
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        // Only the copy receives the rewritten path, so the caller's request stays unchanged; the
        // last path segment is kept as the id and appended to the resolved template.
        final DeleteRequest newRequest = Requests.copyOfDeleteRequest(request);
        return amendPathForReadAndDelete(context, request.getResourcePathObject(), request.getResourcePathObject().leaf())
            .then(newRequest::setResourcePath)
            .thenAsync(ignored -> super.handleDelete(context, newRequest));
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        // Every action fails with a not-supported error and the repository is never called.
        return new NotSupportedException().asPromise();
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        // Unlike read and delete, placeholder values come from the update body, so the content
        // must carry each template variable as a string field.
        final UpdateRequest newRequest = Requests.copyOfUpdateRequest(request);
        return amendPathForUpdate(request.getContent(), request.getResourcePathObject(), request.getResourcePathObject().leaf())
                .then(newRequest::setResourcePath)
                .thenAsync(ignored -> super.handleUpdate(context, newRequest));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        // Create fills the template from the content alone and appends no id segment, so the
        // resolved template itself becomes the request path.
        final CreateRequest newRequest = Requests.copyOfCreateRequest(request);
        return amendPathForCreate(request.getContent(), request.getResourcePathObject())
                .then(newRequest::setResourcePath)
                .thenAsync(ignored -> super.handleCreate(context, newRequest));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        final ReadRequest newRequest = Requests.copyOfReadRequest(request);
        return amendPathForReadAndDelete(context, request.getResourcePathObject(), request.getResourcePathObject().leaf())
                .then(newRequest::setResourcePath)
                .thenAsync(ignored -> super.handleRead(context, newRequest));
    }

    @Override
    public Promise<QueryResponse, ResourceException> handleQuery(
        Context context,
        QueryRequest request,
        QueryResourceHandler handler
    ) {
        // Query resolves the template from context variables with no id appended, so the query
        // targets the whole resolved collection path.
        final QueryRequest newRequest = Requests.copyOfQueryRequest(request);
        return amendPathForQuery(context, request.getResourcePathObject())
                .then(newRequest::setResourcePath)
                .thenAsync(ignored -> super.handleQuery(context, newRequest, handler));
    }

    private Promise<ResourcePath, ResourceException> amendPathForReadAndDelete(Context context,
                                                                               ResourcePath requestResourcePath,
                                                                               String resourceId) {
        // The Optional holds the matched prefix key, which is then used to look up the template;
        // no match yields a failed promise rather than a thrown exception.
        return subResourceTemplate(requestResourcePath.toString())
                .map(prefix -> subResourcePathFromContext(context, prefixToTemplate.get(prefix), resourceId))
                .orElseGet(() -> Promises.newExceptionPromise(new BadRequestException("Could not constitute subResource path from invocation state")));

    }

    private Promise<ResourcePath, ResourceException> amendPathForQuery(Context context,
                                                                       ResourcePath requestResourcePath) {
        return subResourceTemplate(requestResourcePath.toString())
                .map(prefix -> subResourcePathFromContext(context, prefixToTemplate.get(prefix)))
                .orElseGet(() -> Promises.newExceptionPromise(new BadRequestException("Could not constitute subResource path from invocation state")));
    }

    private Promise<ResourcePath, ResourceException> amendPathForCreate(JsonValue content,
                                                                        ResourcePath requestResourcePath) {
        return subResourceTemplate(requestResourcePath.toString())
                .map(prefix -> subResourcePathForCreate(content, prefixToTemplate.get(prefix)))
                .orElseGet(() -> Promises.newExceptionPromise(new BadRequestException("Could not constitute subResource path from invocation state")));
    }

    private Promise<ResourcePath, ResourceException> amendPathForUpdate(JsonValue content,
                                                                        ResourcePath requestResourcePath,
                                                                        String resourceId) {
        return subResourceTemplate(requestResourcePath.toString())
                .map(prefix -> subResourcePathForUpdate(content, prefixToTemplate.get(prefix), resourceId))
                .orElseGet(() -> Promises.newExceptionPromise(new BadRequestException("Could not constitute subResource path from invocation state")));
    }


    /**
     * Returns the first prefix key found anywhere in the path string; when several keys match, the
     * choice depends on the map's iteration order. An empty map always gives an empty result.
     */
    private Optional<String> subResourceTemplate(String requestResourcePath) {
        return prefixToTemplate.keySet().stream().filter(requestResourcePath::contains).findFirst();
    }

    private Promise<ResourcePath, ResourceException> subResourcePathFromContext(Context context,
                                                                                String subResourceTemplate,
                                                                                String resourceId) {
        // The checked BadRequestException from template filling is turned into a failed promise,
        // so callers see errors only through the promise chain.
        try {
            return Promises.newResultPromise(ResourcePath.resourcePath(deriveSubResourcePathFromContext(context,
                    subResourceTemplate)).child(resourceId));
        } catch (BadRequestException e) {
            return e.asPromise();
        }
    }

    /**
     * Same as the overload above but with no id segment, for queries.
     */
    private Promise<ResourcePath, ResourceException> subResourcePathFromContext(Context context,
            String subResourceTemplate) {
        try {
            return Promises.newResultPromise(ResourcePath.resourcePath(deriveSubResourcePathFromContext(context,
                    subResourceTemplate)));
        } catch (BadRequestException e) {
            return e.asPromise();
        }
    }

    /**
     * Example: template "users/{userId}/devices", content {"userId":"u1"} and id "d7" give the
     * path users/u1/devices/d7.
     */
    private Promise<ResourcePath, ResourceException> subResourcePathForUpdate(JsonValue content,
                                                                        String subResourceTemplate,
                                                                        String resourceId) {
        try {
            return Promises.newResultPromise(ResourcePath.resourcePath(deriveSubResourcePathFromContent(content,
                    subResourceTemplate)).child(resourceId));
        } catch (BadRequestException e) {
            return e.asPromise();
        }
    }

    /**
     * Template filling only, e.g. "users/{userId}/devices" with content {"userId":"u1"} gives
     * users/u1/devices.
     */
    private Promise<ResourcePath, ResourceException> subResourcePathForCreate(JsonValue content,
                                                                        String subResourceTemplate) {
        try {
            return Promises.newResultPromise(ResourcePath
                    .resourcePath(
                            deriveSubResourcePathFromContent(content, subResourceTemplate)
                    ));
        } catch (BadRequestException e) {
            return e.asPromise();
        }
    }

    private String deriveSubResourcePathFromContext(Context context,
                                                    String subResourceTemplate) throws BadRequestException{
        Matcher matcher = PARAM_PATTERN.matcher(subResourceTemplate);
        // appendReplacement copies the text before each placeholder plus its value into this
        // buffer, and appendTail adds whatever follows the last placeholder.
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            final String variableKey = matcher.group(1);
            // A missing variable aborts the whole derivation with an error naming that variable;
            // no partly filled path is ever returned.
            String replacement = Optional.ofNullable(replacementFromContext(variableKey,
                    context)).orElseThrow(()-> new BadRequestException("could not obtain value for subResource" +
                    " template variable " + variableKey + " from UriRouterContext."));
            // quoteReplacement keeps a '$' or '\' in a value from being read as a group reference
            // or escape, so the value is inserted literally.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    private String deriveSubResourcePathFromContent(JsonValue content,
                                                    String subResourceTemplate) throws BadRequestException {
        Matcher matcher = PARAM_PATTERN.matcher(subResourceTemplate);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            final String variableKey = matcher.group(1);
            // As with the context variant, a field that is absent or not a string stops the
            // derivation with a bad-request error naming the variable.
            String replacement = Optional.ofNullable(replacementFromContent(variableKey,
                    content)).orElseThrow(()-> new BadRequestException("could not obtain value for subResource" +
                    " template variable " + variableKey + " from invocation content."));
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    private String replacementFromContext(String parameterKey, Context context) {
        // Reads the variable from the UriRouterContext that context.as returns; when that context
        // lacks it, the lookup is repeated starting from the parent of the given context. Gives
        // null when no UriRouterContext is present, which the caller turns into a bad request.
        return context.as(UriRouterContext.class).map(uriRouterContext ->
                Optional.ofNullable(uriRouterContext.getUriTemplateVariables().get(parameterKey))
                        .orElseGet(() -> replacementFromContext(parameterKey, context.getParent()))).orElse(null);
    }

    private String replacementFromContent(String parameterKey, JsonValue content) {
        // Only string values count: a missing field, a JSON null or a number such as {"userId":
        // 42} gives null and so a bad request.
        return content.get(parameterKey).isString()
                ? content.get(parameterKey).asString()
                : null;
    }
}
