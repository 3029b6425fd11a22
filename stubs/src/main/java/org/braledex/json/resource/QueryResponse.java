// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * What a query answers once all its results have gone to the {@link QueryResourceHandler}: the cookie of the
 * next page and, when counted, the total number of results.
 */
public final class QueryResponse implements Response {

    /** The count answered when the results were not counted. */
    public static final int NO_COUNT = -1;

    private final String pagedResultsCookie;
    private final CountPolicy totalPagedResultsPolicy;
    private final int totalPagedResults;
    private final int remainingPagedResults;

    QueryResponse(String pagedResultsCookie, CountPolicy totalPagedResultsPolicy, int totalPagedResults,
            int remainingPagedResults) {
        this.pagedResultsCookie = pagedResultsCookie;
        this.totalPagedResultsPolicy = totalPagedResultsPolicy != null ? totalPagedResultsPolicy : CountPolicy.NONE;
        this.totalPagedResults = totalPagedResults;
        this.remainingPagedResults = remainingPagedResults;
    }

    /** Returns the cookie of the next page, or {@code null} if this was the last page. */
    public String getPagedResultsCookie() {
        return pagedResultsCookie;
    }

    /** Returns how the total was counted. */
    public CountPolicy getTotalPagedResultsPolicy() {
        return totalPagedResultsPolicy;
    }

    /** Returns the total number of results, or {@link #NO_COUNT}. */
    public int getTotalPagedResults() {
        return totalPagedResults;
    }

    /** Returns the number of results after this page, or {@link #NO_COUNT}. */
    public int getRemainingPagedResults() {
        return remainingPagedResults;
    }

    /** Returns a promise that has already succeeded with this response. */
    public Promise<QueryResponse, ResourceException> asPromise() {
        return Promises.newResultPromise(this);
    }

    @Override
    public String toString() {
        return "{\"pagedResultsCookie\":" + (pagedResultsCookie == null ? "null" : "\"" + pagedResultsCookie + "\"")
                + ",\"totalPagedResultsPolicy\":\"" + totalPagedResultsPolicy + "\",\"totalPagedResults\":"
                + totalPagedResults + ",\"remainingPagedResults\":" + remainingPagedResults + "}";
    }
}
