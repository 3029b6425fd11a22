// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * A request handler that passes each request through filters, in order, before the target handler; each filter
 * gets as {@code next} the rest of the chain.
 */
public final class FilterChain implements RequestHandler {

    private final RequestHandler target;
    private final List<Filter> filters;

    /**
     * Creates a chain.
     *
     * @param target the handler after the last filter
     * @param filters the filters, in the order they see requests
     */
    public FilterChain(RequestHandler target, Filter... filters) {
        this(target, Arrays.asList(filters));
    }

    /**
     * Creates a chain.
     *
     * @param target the handler after the last filter
     * @param filters the filters, in the order they see requests
     */
    public FilterChain(RequestHandler target, Collection<? extends Filter> filters) {
        this.target = target;
        this.filters = new ArrayList<>(filters);
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        return new Cursor(0).handleAction(context, request);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        return new Cursor(0).handleCreate(context, request);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        return new Cursor(0).handleDelete(context, request);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
        return new Cursor(0).handlePatch(context, request);
    }

    @Override
    public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        return new Cursor(0).handleQuery(context, request, handler);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        return new Cursor(0).handleRead(context, request);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        return new Cursor(0).handleUpdate(context, request);
    }

    /** The rest of the chain from one filter on. */
    private final class Cursor implements RequestHandler {

        private final int index;

        Cursor(int index) {
            this.index = index;
        }

        private boolean atTarget() {
            return index >= filters.size();
        }

        private Filter filter() {
            return filters.get(index);
        }

        private Cursor next() {
            return new Cursor(index + 1);
        }

        @Override
        public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
            return atTarget() ? target.handleAction(context, request)
                    : filter().filterAction(context, request, next());
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
            return atTarget() ? target.handleCreate(context, request)
                    : filter().filterCreate(context, request, next());
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
            return atTarget() ? target.handleDelete(context, request)
                    : filter().filterDelete(context, request, next());
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
            return atTarget() ? target.handlePatch(context, request)
                    : filter().filterPatch(context, request, next());
        }

        @Override
        public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
                QueryResourceHandler handler) {
            return atTarget() ? target.handleQuery(context, request, handler)
                    : filter().filterQuery(context, request, handler, next());
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
            return atTarget() ? target.handleRead(context, request)
                    : filter().filterRead(context, request, next());
        }

        @Override
        public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
            return atTarget() ? target.handleUpdate(context, request)
                    : filter().filterUpdate(context, request, next());
        }
    }
}
