// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

/** Makes responses. */
public final class Responses {

    private Responses() {
    }

    /**
     * Returns a resource response.
     *
     * @param id the resource id, or {@code null}
     * @param revision the revision, or {@code null}
     * @param content the content
     * @return the response
     */
    public static ResourceResponse newResourceResponse(String id, String revision, JsonValue content) {
        return new ResourceResponse(id, revision, content);
    }

    /**
     * Returns an action response.
     *
     * @param content the result of the action
     * @return the response
     */
    public static ActionResponse newActionResponse(JsonValue content) {
        return new ActionResponse(content);
    }

    /** Returns the response of a query whose results all fitted in one page and were not counted. */
    public static QueryResponse newQueryResponse() {
        return newQueryResponse(null);
    }

    /**
     * Returns the response of a query whose results were not counted.
     *
     * @param pagedResultsCookie the cookie of the next page, or {@code null} after the last page
     * @return the response
     */
    public static QueryResponse newQueryResponse(String pagedResultsCookie) {
        return newQueryResponse(pagedResultsCookie, CountPolicy.NONE, QueryResponse.NO_COUNT);
    }

    /**
     * Returns the response of a query.
     *
     * @param pagedResultsCookie the cookie of the next page, or {@code null} after the last page
     * @param totalPagedResultsPolicy how the results were counted
     * @param totalPagedResults the total number of results, or {@link QueryResponse#NO_COUNT}
     * @return the response
     */
    public static QueryResponse newQueryResponse(String pagedResultsCookie, CountPolicy totalPagedResultsPolicy,
            int totalPagedResults) {
        return newQueryResponse(pagedResultsCookie, totalPagedResultsPolicy, totalPagedResults,
                QueryResponse.NO_COUNT);
    }

    /**
     * Returns the response of a query.
     *
     * @param pagedResultsCookie the cookie of the next page, or {@code null} after the last page
     * @param totalPagedResultsPolicy how the results were counted
     * @param totalPagedResults the total number of results, or {@link QueryResponse#NO_COUNT}
     * @param remainingPagedResults the number of results after this page, or {@link QueryResponse#NO_COUNT}
     * @return the response
     */
    public static QueryResponse newQueryResponse(String pagedResultsCookie, CountPolicy totalPagedResultsPolicy,
            int totalPagedResults, int remainingPagedResults) {
        return new QueryResponse(pagedResultsCookie, totalPagedResultsPolicy, totalPagedResults,
                remainingPagedResults);
    }
}
