// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/** Makes filters and filter conditions. */
public final class Filters {

    private Filters() {
    }

    /**
     * Returns a filter that applies {@code filter} only to requests matching the condition and passes the others
     * straight on.
     *
     * @param condition the condition
     * @param filter the filter
     * @return the conditional filter
     */
    public static Filter conditionalFilter(FilterCondition condition, Filter filter) {
        return new Filter() {
            @Override
            public Promise<ActionResponse, ResourceException> filterAction(Context context, ActionRequest request,
                    RequestHandler next) {
                return condition.matches(context, request) ? filter.filterAction(context, request, next)
                        : next.handleAction(context, request);
            }

            @Override
            public Promise<ResourceResponse, ResourceException> filterCreate(Context context, CreateRequest request,
                    RequestHandler next) {
                return condition.matches(context, request) ? filter.filterCreate(context, request, next)
                        : next.handleCreate(context, request);
            }

            @Override
            public Promise<ResourceResponse, ResourceException> filterDelete(Context context, DeleteRequest request,
                    RequestHandler next) {
                return condition.matches(context, request) ? filter.filterDelete(context, request, next)
                        : next.handleDelete(context, request);
            }

            @Override
            public Promise<ResourceResponse, ResourceException> filterPatch(Context context, PatchRequest request,
                    RequestHandler next) {
                return condition.matches(context, request) ? filter.filterPatch(context, request, next)
                        : next.handlePatch(context, request);
            }

            @Override
            public Promise<QueryResponse, ResourceException> filterQuery(Context context, QueryRequest request,
                    QueryResourceHandler handler, RequestHandler next) {
                return condition.matches(context, request) ? filter.filterQuery(context, request, handler, next)
                        : next.handleQuery(context, request, handler);
            }

            @Override
            public Promise<ResourceResponse, ResourceException> filterRead(Context context, ReadRequest request,
                    RequestHandler next) {
                return condition.matches(context, request) ? filter.filterRead(context, request, next)
                        : next.handleRead(context, request);
            }

            @Override
            public Promise<ResourceResponse, ResourceException> filterUpdate(Context context, UpdateRequest request,
                    RequestHandler next) {
                return condition.matches(context, request) ? filter.filterUpdate(context, request, next)
                        : next.handleUpdate(context, request);
            }
        };
    }

    /**
     * Returns a condition matching requests whose encoded resource path (no leading slash) matches the regular
     * expression as a whole.
     *
     * @param regex the regular expression
     * @return the condition
     */
    public static FilterCondition matchResourcePath(String regex) {
        Pattern pattern = Pattern.compile(regex);
        return (context, request) -> pattern.matcher(request.getResourcePath()).matches();
    }

    /**
     * Returns a condition matching requests of the given types.
     *
     * @param types the request types
     * @return the condition
     */
    public static FilterCondition matchRequestType(Set<RequestType> types) {
        Set<RequestType> copy = types.isEmpty() ? EnumSet.noneOf(RequestType.class) : EnumSet.copyOf(types);
        return (context, request) -> copy.contains(request.getRequestType());
    }

    /**
     * Returns a condition matching requests that match all the given conditions (all requests if there are none).
     *
     * @param conditions the conditions
     * @return the condition
     */
    public static FilterCondition and(Collection<? extends FilterCondition> conditions) {
        List<FilterCondition> copy = new ArrayList<>(conditions);
        return (context, request) -> {
            for (FilterCondition condition : copy) {
                if (!condition.matches(context, request)) {
                    return false;
                }
            }
            return true;
        };
    }
}
