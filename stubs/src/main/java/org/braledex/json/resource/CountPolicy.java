// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

/** How a query should count its total number of results. */
public enum CountPolicy {
    /** Do not count. */
    NONE,
    /** Count roughly, if that is cheap. */
    ESTIMATE,
    /** Count exactly. */
    EXACT
}
