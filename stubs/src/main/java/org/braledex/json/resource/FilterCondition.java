// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import org.braledex.services.context.Context;

/** Decides whether a filter applies to a request; see {@link Filters#conditionalFilter}. */
@FunctionalInterface
public interface FilterCondition {

    /**
     * Returns whether the request matches.
     *
     * @param context the request context
     * @param request the request
     * @return whether it matches
     */
    boolean matches(Context context, Request request);
}
