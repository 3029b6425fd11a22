// Stand-in for the maker's library org.braledex.http: only the members this program calls.
package org.braledex.http.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.braledex.http.Filter;
import org.braledex.http.Handler;

/**
 * Builds handlers.
 */
public final class Handlers {

    private Handlers() {
    }

    /**
     * Puts filters in front of a handler. The first filter sees the request first.
     *
     * @param handler the handler at the end of the chain
     * @param filters the filters, in order
     * @return the chain
     */
    public static Handler chainOf(Handler handler, Filter... filters) {
        return chainOf(handler, Arrays.asList(filters));
    }

    /**
     * Puts filters in front of a handler. The first filter sees the request first.
     *
     * @param handler the handler at the end of the chain
     * @param filters the filters, in order
     * @return the chain
     */
    public static Handler chainOf(Handler handler, List<? extends Filter> filters) {
        Handler next = handler;
        final List<Filter> reversed = new ArrayList<>(filters);
        for (int i = reversed.size() - 1; i >= 0; i--) {
            final Filter filter = reversed.get(i);
            final Handler following = next;
            next = (context, request) -> filter.filter(context, request, following);
        }
        return next;
    }
}
