package org.braledex.openidm.router.filter;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.script.ScriptException;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.Filter;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Response;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.script.ScriptEntry;
import org.braledex.services.context.Context;
import org.braledex.util.Pair;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.openjdk.nashorn.api.scripting.NashornException;

/**
 * A router filter that runs scripts around the requests it sees: {@code onRequest} before the request goes on,
 * {@code onResponse} on its answer, {@code onFailure} on its failure, which is passed on afterwards. Each script is
 * optional (a {@code null} pair), is given as the pointer of its configuration and the compiled script, and sees
 * {@code request} and {@code context}, and {@code response} or {@code exception}. A script fails the request by
 * throwing {@code {code, message, detail}}, which becomes a resource exception of that code and detail; a failure
 * of {@code onRequest} answers the request.
 */
public class ScriptedFilter implements Filter {

    /**
     * First part of every metric name of these filters.
     */
    private static final String FILTER = "filter";

    private final Pair<JsonPointer, ScriptEntry> onRequest;
    private final Pair<JsonPointer, ScriptEntry> onResponse;
    private final Pair<JsonPointer, ScriptEntry> onFailure;
    /**
     * A supplier, so the collector is fetched each time a script runs rather than when the filter
     * is built.
     */
    private final Supplier<MetricsCollector> metricsCollector;

    /**
     * Creates the filter.
     *
     * @param onRequest the configuration pointer and script run on each request, or {@code null}
     * @param onResponse the configuration pointer and script run on each answer, or {@code null}
     * @param onFailure the configuration pointer and script run on each failure, or {@code null}
     * @param metricsCollector times the scripts; called when the filter runs
     */
    public ScriptedFilter(Pair<JsonPointer, ScriptEntry> onRequest, Pair<JsonPointer, ScriptEntry> onResponse,
            Pair<JsonPointer, ScriptEntry> onFailure, Supplier<MetricsCollector> metricsCollector) {
        this.onRequest = onRequest;
        this.onResponse = onResponse;
        this.onFailure = onFailure;
        this.metricsCollector = metricsCollector;
    }

    /** The next handler's operation for one kind of request. */
    private interface Next<Q extends Request, R extends Response> {
        Promise<R, ResourceException> handle(Context context, Q request);
    }

    @Override
    public Promise<ActionResponse, ResourceException> filterAction(Context context, ActionRequest request,
            RequestHandler next) {
        return filter(context, request, next::handleAction);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterCreate(Context context, CreateRequest request,
            RequestHandler next) {
        return filter(context, request, next::handleCreate);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterDelete(Context context, DeleteRequest request,
            RequestHandler next) {
        return filter(context, request, next::handleDelete);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterPatch(Context context, PatchRequest request,
            RequestHandler next) {
        return filter(context, request, next::handlePatch);
    }

    @Override
    public Promise<QueryResponse, ResourceException> filterQuery(Context context, QueryRequest request,
            QueryResourceHandler handler, RequestHandler next) {
        // Results go straight to the caller's handler. onResponse sees only the final
        // QueryResponse, never the individual results.
        return filter(context, request, (c, r) -> next.handleQuery(c, r, handler));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterRead(Context context, ReadRequest request,
            RequestHandler next) {
        return filter(context, request, next::handleRead);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterUpdate(Context context, UpdateRequest request,
            RequestHandler next) {
        return filter(context, request, next::handleUpdate);
    }

    private <Q extends Request, R extends Response> Promise<R, ResourceException> filter(Context context, Q request,
            Next<Q, R> next) {
        // A failure of onRequest skips the next handler and goes to onFailure, as does a failure
        // of the next handler. A failure of onResponse does not reach onFailure, because both
        // handlers belong to the same stage.
        return evaluateOnRequest(context, request)
                .thenAsync(filtered -> next.handle(context, filtered))
                .thenAsync(response -> evaluateOnResponse(context, request, response),
                        error -> evaluateOnFailure(context, request, error));
    }

    /**
     * Runs the {@code onRequest} script.
     *
     * @param context the request's context
     * @param request the request
     * @param <Q> the type of request
     * @return the request, to be passed on; the script's failure otherwise
     */
    protected <Q extends Request> Promise<Q, ResourceException> evaluateOnRequest(Context context, Q request) {
        // The script's return value is discarded and the same request object is passed on. A
        // script changes the request only by changing that object.
        return exec("onRequest", onRequest, context, request, null, null, request);
    }

    /**
     * Runs the {@code onResponse} script.
     *
     * @param context the request's context
     * @param request the request
     * @param response the answer
     * @param <Q> the type of request
     * @param <R> the type of answer
     * @return the answer; the script's failure otherwise
     */
    protected <Q extends Request, R extends Response> Promise<R, ResourceException> evaluateOnResponse(
            Context context, Q request, R response) {
        // The script's return value is discarded. The answer passed back is the same object,
        // possibly changed by the script.
        return exec("onResponse", onResponse, context, request, "response", response, response);
    }

    /**
     * Runs the {@code onFailure} script, then passes the failure on.
     *
     * @param context the request's context
     * @param request the request
     * @param failure the failure
     * @param <Q> the type of request
     * @param <R> the type of answer
     * @return the failure; the script's own failure if it fails
     */
    protected <Q extends Request, R extends Response> Promise<R, ResourceException> evaluateOnFailure(
            Context context, Q request, ResourceException failure) {
        // After onFailure succeeds, the original failure is passed on. If onFailure itself fails,
        // its failure replaces the original.
        return this.<R>exec("onFailure", onFailure, context, request, "exception", failure, null)
                .thenAsync(ignored -> failure.asPromise());
    }

    /**
     * Returns the name of the metric of an event of a filter.
     *
     * @param filterName the kind of filter, such as {@code delegated-admin}
     * @param eventName the event, such as {@code onRequest}
     * @return the name {@code filter.<filterName>.<eventName>}
     */
    protected Name getEventName(String filterName, String eventName) {
        // For example, ("scripted", "onRequest") gives filter.scripted.onRequest.
        return Name.name(FILTER, filterName, eventName);
    }

    /** Runs a script with its bindings; gives the result, or the script's failure. */
    private <V> Promise<V, ResourceException> exec(String phase, Pair<JsonPointer, ScriptEntry> script,
            Context context, Request request, String name, Object value, V result) {
        // A missing pair or script passes the value through unchanged.
        if (script == null || script.getSecond() == null) {
            return Promises.newResultPromise(result);
        }
        // A new map per call, so concurrent requests never share bindings. onRequest gets only
        // request and context.
        final Map<String, Object> bindings = new HashMap<>();
        bindings.put("request", request);
        bindings.put("context", context);
        if (name != null) {
            bindings.put(name, value);
        }
        try {
            // The script's own result is dropped. Its failure leaves the timed call as a
            // ResourceException and is caught below.
            metricsCollector.get().time(getEventName("scripted", phase), () -> {
                try {
                    return script.getSecond().exec(bindings, context);
                } catch (ScriptException e) {
                    throw failure(script, e);
                }
            });
            return Promises.newResultPromise(result);
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    /**
     * Turns a script's failure into the resource exception it stands for: one a router call of the script threw,
     * or the {@code {code, message, detail}} the script threw; else an internal server error.
     */
    private static ResourceException failure(Pair<JsonPointer, ScriptEntry> script, ScriptException e) {
        // The whole cause chain is searched. The first resource exception or first usable thrown
        // object wins.
        for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
            if (cause instanceof ResourceException) {
                return (ResourceException) cause;
            }
            // Only a thrown object, which arrives as a Map, counts. A thrown string or number
            // falls through to the internal server error.
            if (cause instanceof NashornException && ((NashornException) cause).getEcmaError() instanceof Map) {
                // The copy detaches the detail from the script's own object.
                final JsonValue thrown = new JsonValue(((NashornException) cause).getEcmaError()).copy();
                // An object without a numeric code is passed over and the search goes on. For
                // example, {code: 403, message: "x"} gives a resource exception of status 403 with
                // that message.
                if (thrown.get("code").isNumber()) {
                    return ResourceException.newResourceException(thrown.get("code").asInteger(),
                            thrown.get("message").asString()).setDetail(thrown.get("detail"));
                }
            }
        }
        // Anything else is reported as an internal error naming the script and its configuration
        // pointer.
        return new InternalServerErrorException("Script " + script.getSecond().getName() + " at "
                + script.getFirst() + " failed: " + e.getMessage(), e);
    }
}
