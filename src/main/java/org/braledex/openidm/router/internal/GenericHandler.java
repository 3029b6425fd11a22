package org.braledex.openidm.router.internal;

import java.util.function.UnaryOperator;

import org.braledex.json.JsonValueException;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * A request handler whose seven operations all go through {@link #handle(Context, Request, Operation)}, so that
 * routing and rewriting are written once for every kind of request.
 */
abstract class GenericHandler implements RequestHandler {

    /** One kind of request, sent to a handler. */
    @FunctionalInterface
    interface Operation<V> {
        /**
         * The handler may not be the one that got the call, and the request may be a rewritten
         * copy. The copy must keep its request type, because each operation casts it back to its
         * own request class.
         */
        Promise<V, ResourceException> apply(RequestHandler handler, Context context, Request request);
    }

    /**
     * Handles a request of any kind.
     *
     * @param context the context
     * @param request the request
     * @param operation sends the request (or a rewritten one) to a handler
     * @param <V> the type of answer
     * @return the answer
     */
    abstract <V> Promise<V, ResourceException> handle(Context context, Request request, Operation<V> operation);

    /**
     * Sends a request to a handler, turning a runtime exception it throws into a failed promise: a
     * {@link JsonValueException} into a bad request, any other into an internal error.
     */
    static <V> Promise<V, ResourceException> invoke(Operation<V> operation, RequestHandler handler,
            Context context, Request request) {
        // Only exceptions thrown while the operation runs are caught here. A promise the handler
        // returns already failed passes through as it is.
        try {
            return operation.apply(handler, context, request);
        } catch (JsonValueException e) {
            // a value of the request that the handler found missing or of the wrong type
            return new BadRequestException(e.getMessage(), e).asPromise();
        } catch (RuntimeException e) {
            return new InternalServerErrorException(e.getMessage(), e).asPromise();
        }
    }

    /**
     * Returns a copy of the request with another path.
     *
     * @param request the request, left unchanged
     * @param path the path of the copy
     * @return the copy
     */
    static Request withPath(Request request, ResourcePath path) {
        // Each branch copies the request before setting the path, so the request passed in keeps
        // its old path. The default branch takes UPDATE, the one type left; for any other type its
        // cast would fail.
        switch (request.getRequestType()) {
        case ACTION:
            return Requests.copyOfActionRequest((ActionRequest) request).setResourcePath(path);
        case CREATE:
            return Requests.copyOfCreateRequest((CreateRequest) request).setResourcePath(path);
        case DELETE:
            return Requests.copyOfDeleteRequest((DeleteRequest) request).setResourcePath(path);
        case PATCH:
            return Requests.copyOfPatchRequest((PatchRequest) request).setResourcePath(path);
        case QUERY:
            return Requests.copyOfQueryRequest((QueryRequest) request).setResourcePath(path);
        case READ:
            return Requests.copyOfReadRequest((ReadRequest) request).setResourcePath(path);
        default:
            return Requests.copyOfUpdateRequest((UpdateRequest) request).setResourcePath(path);
        }
    }

    /**
     * Returns a handler that passes each request on to {@code next} after mapping its path and its context.
     *
     * @param next the handler to pass requests to
     * @param path maps the request's path, or {@code null} to keep it
     * @param context maps the context, or {@code null} to keep it
     * @return the handler
     */
    static RequestHandler rebase(RequestHandler next, UnaryOperator<ResourcePath> path,
            UnaryOperator<Context> context) {
        return new GenericHandler() {
            @Override
            <V> Promise<V, ResourceException> handle(Context c, Request request, Operation<V> operation) {
                // The mappings run outside invoke, so an exception thrown by one reaches the
                // caller rather than becoming a failed promise.
                final Request mapped = path == null ? request : withPath(request, path.apply(request.getResourcePathObject()));
                return invoke(operation, next, context == null ? c : context.apply(c), mapped);
            }
        };
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        // All seven entry points pass a lambda that repeats the same call on whatever handler and
        // request handle chooses. The cast back to the request subtype holds as long as handle
        // keeps the request's type.
        return handle(context, request, (h, c, r) -> h.handleAction(c, (ActionRequest) r));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        return handle(context, request, (h, c, r) -> h.handleCreate(c, (CreateRequest) r));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        return handle(context, request, (h, c, r) -> h.handleDelete(c, (DeleteRequest) r));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
        return handle(context, request, (h, c, r) -> h.handlePatch(c, (PatchRequest) r));
    }

    @Override
    public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        // The caller's QueryResourceHandler is captured here, so a rewritten query still sends its
        // results to it.
        return handle(context, request, (h, c, r) -> h.handleQuery(c, (QueryRequest) r, handler));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        return handle(context, request, (h, c, r) -> h.handleRead(c, (ReadRequest) r));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        return handle(context, request, (h, c, r) -> h.handleUpdate(c, (UpdateRequest) r));
    }
}
