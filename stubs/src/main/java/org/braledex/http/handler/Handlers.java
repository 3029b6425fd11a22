// Stand-in for the maker's library org.braledex.http: only the members this program calls.
package org.braledex.http.handler;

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
        Handler next = handler;
        for (int i = filters.length - 1; i >= 0; i--) {
            final Filter filter = filters[i];
            final Handler following = next;
            next = (context, request) -> filter.filter(context, request, following);
        }
        return next;
    }
}
