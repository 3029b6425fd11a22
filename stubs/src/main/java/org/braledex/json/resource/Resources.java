// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import java.util.concurrent.atomic.AtomicBoolean;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Turns resource providers into request handlers, and request handlers into connections.
 *
 * <p>The handlers see request paths relative to where they are mounted and pass requests on unchanged: a
 * collection answers the empty path itself and a one-segment path (the resource id) through its instance
 * operations; a longer path is not found.
 */
public final class Resources {

    private Resources() {
    }

    /**
     * Returns a promise failed with {@link NotSupportedException} for the request.
     *
     * @param request the request
     * @param <V> the type of result
     * @return the failed promise
     */
    static <V> Promise<V, ResourceException> notSupported(Request request) {
        return new NotSupportedException(request.getRequestType().toString().toLowerCase()
                + " is not supported by resource '" + request.getResourcePath() + "'").<V>asPromise();
    }

    private static <V> Promise<V, ResourceException> badRequest(String message) {
        return new BadRequestException(message).<V>asPromise();
    }

    private static <V> Promise<V, ResourceException> notFound(Request request) {
        return new NotFoundException("Resource '" + request.getResourcePath() + "' not found").<V>asPromise();
    }

    /**
     * Returns a request handler for a collection.
     *
     * @param provider the collection
     * @return the handler
     */
    public static RequestHandler newCollection(CollectionResourceProvider provider) {
        return new RequestHandler() {
            @Override
            public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
                ResourcePath path = request.getResourcePathObject();
                if (path.isEmpty()) {
                    return provider.actionCollection(context, request);
                }
                return path.size() == 1 ? provider.actionInstance(context, path.get(0), request) : notFound(request);
            }

            @Override
            public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
                ResourcePath path = request.getResourcePathObject();
                if (path.isEmpty()) {
                    return provider.createInstance(context, request);
                } else if (path.size() > 1) {
                    return notFound(request);
                }
                String id = path.get(0);
                if (request.getNewResourceId() != null && !request.getNewResourceId().equals(id)) {
                    return badRequest("The new resource id '" + request.getNewResourceId()
                            + "' differs from the id in the path '" + id + "'");
                }
                return provider.createInstance(context, Requests.copyOfCreateRequest(request)
                        .setResourcePath(ResourcePath.empty())
                        .setNewResourceId(id));
            }

            @Override
            public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
                ResourcePath path = request.getResourcePathObject();
                if (path.isEmpty()) {
                    return notSupported(request);
                }
                return path.size() == 1 ? provider.deleteInstance(context, path.get(0), request) : notFound(request);
            }

            @Override
            public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
                ResourcePath path = request.getResourcePathObject();
                if (path.isEmpty()) {
                    return notSupported(request);
                }
                return path.size() == 1 ? provider.patchInstance(context, path.get(0), request) : notFound(request);
            }

            @Override
            public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
                    QueryResourceHandler handler) {
                ResourcePath path = request.getResourcePathObject();
                if (path.isEmpty()) {
                    return provider.queryCollection(context, request, handler);
                }
                return path.size() == 1 ? badRequest("Queries are only allowed on collections, not on '"
                        + request.getResourcePath() + "'") : notFound(request);
            }

            @Override
            public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
                ResourcePath path = request.getResourcePathObject();
                if (path.isEmpty()) {
                    return notSupported(request);
                }
                return path.size() == 1 ? provider.readInstance(context, path.get(0), request) : notFound(request);
            }

            @Override
            public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
                ResourcePath path = request.getResourcePathObject();
                if (path.isEmpty()) {
                    return notSupported(request);
                }
                return path.size() == 1 ? provider.updateInstance(context, path.get(0), request) : notFound(request);
            }

            @Override
            public String toString() {
                return "collection " + provider;
            }
        };
    }

    /**
     * Returns a request handler for a singleton. Create, delete and query are not supported.
     *
     * @param provider the singleton
     * @return the handler
     */
    public static RequestHandler newSingleton(SingletonResourceProvider provider) {
        return new RequestHandler() {
            @Override
            public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
                return provider.actionInstance(context, request);
            }

            @Override
            public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
                return provider.patchInstance(context, request);
            }

            @Override
            public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
                return provider.readInstance(context, request);
            }

            @Override
            public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
                return provider.updateInstance(context, request);
            }

            @Override
            public String toString() {
                return "singleton " + provider;
            }
        };
    }

    /**
     * Returns a connection that sends its requests to a handler, in the caller's thread.
     *
     * @param handler the handler
     * @return the connection
     */
    public static Connection newInternalConnection(RequestHandler handler) {
        return new InternalConnection(handler);
    }

    private static final class InternalConnection extends AbstractAsynchronousConnection {

        private final RequestHandler handler;
        private final AtomicBoolean closed = new AtomicBoolean();

        InternalConnection(RequestHandler handler) {
            this.handler = handler;
        }

        private <V> Promise<V, ResourceException> closedFailure() {
            return new ServiceUnavailableException("The connection is closed").<V>asPromise();
        }

        @Override
        public Promise<ActionResponse, ResourceException> actionAsync(Context context, ActionRequest request) {
            return closed.get() ? closedFailure() : handler.handleAction(context, request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> createAsync(Context context, CreateRequest request) {
            return closed.get() ? closedFailure() : handler.handleCreate(context, request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> deleteAsync(Context context, DeleteRequest request) {
            return closed.get() ? closedFailure() : handler.handleDelete(context, request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> patchAsync(Context context, PatchRequest request) {
            return closed.get() ? closedFailure() : handler.handlePatch(context, request);
        }

        @Override
        public Promise<QueryResponse, ResourceException> queryAsync(Context context, QueryRequest request,
                QueryResourceHandler resourceHandler) {
            return closed.get() ? closedFailure() : handler.handleQuery(context, request, resourceHandler);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> readAsync(Context context, ReadRequest request) {
            return closed.get() ? closedFailure() : handler.handleRead(context, request);
        }

        @Override
        public Promise<ResourceResponse, ResourceException> updateAsync(Context context, UpdateRequest request) {
            return closed.get() ? closedFailure() : handler.handleUpdate(context, request);
        }

        @Override
        public void close() {
            closed.set(true);
        }

        @Override
        public boolean isClosed() {
            return closed.get();
        }

        @Override
        public boolean isValid() {
            return !closed.get();
        }
    }
}
