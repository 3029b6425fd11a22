package org.braledex.openidm.repo;

/**
 * Keys of the query parameter map that the repository hands to its table handlers, besides {@code _queryId},
 * {@code _queryFilter} and the request's additional parameters. Configured queries may use them as tokens, for
 * example {@code LIMIT ${int:_pageSize} OFFSET ${int:_pagedResultsOffset}}.
 */
public final class QueryConstants {

    /** The number of results to skip (an Integer), or null when a paged results cookie is used. */
    public static final String PAGED_RESULTS_OFFSET = "_pagedResultsOffset";

    /** The maximum number of results to return (an Integer); 0 means no limit. */
    public static final String PAGE_SIZE = "_pageSize";

    /** The sort keys (a {@code List<SortKey>}). */
    public static final String SORT_KEYS = "_sortKeys";

    /** The sort key values of the first result to return (a map of field to value), empty when not paging by cookie. */
    public static final String PAGED_RESULTS_COOKIE = "_pagedResultsCookie";

    /**
     * The class holds only constants, and the private constructor keeps it from being
     * instantiated.
     */
    private QueryConstants() {
    }
}
