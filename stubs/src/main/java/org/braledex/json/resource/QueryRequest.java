// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.http.routing.Version;
import org.braledex.json.JsonPointer;
import org.braledex.util.query.QueryFilter;

/**
 * A request to search a collection, by a query filter, a named query (query id) or a native query expression,
 * with paging (page size and a cookie or an offset), sort keys and a policy for counting the results.
 */
public final class QueryRequest extends Request {

    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("_queryId", "_queryFilter",
            "_queryExpression", "_pageSize", "_pagedResultsCookie", "_pagedResultsOffset", "_sortKeys",
            "_totalPagedResultsPolicy", "_countOnly"));

    private QueryFilter<JsonPointer> queryFilter;
    private String queryId;
    private String queryExpression;
    private int pageSize;
    private String pagedResultsCookie;
    private int pagedResultsOffset;
    private CountPolicy totalPagedResultsPolicy = CountPolicy.NONE;
    private final List<SortKey> sortKeys = new ArrayList<>();
    private boolean countOnly;

    QueryRequest() {
    }

    QueryRequest(QueryRequest request) {
        super(request);
        this.queryFilter = request.queryFilter;
        this.queryId = request.queryId;
        this.queryExpression = request.queryExpression;
        this.pageSize = request.pageSize;
        this.pagedResultsCookie = request.pagedResultsCookie;
        this.pagedResultsOffset = request.pagedResultsOffset;
        this.totalPagedResultsPolicy = request.totalPagedResultsPolicy;
        this.sortKeys.addAll(request.sortKeys);
        this.countOnly = request.countOnly;
    }

    @Override
    public RequestType getRequestType() {
        return RequestType.QUERY;
    }

    @Override
    public <R, P> R accept(RequestVisitor<R, P> visitor, P p) {
        return visitor.visitQueryRequest(p, this);
    }

    /** Returns the query filter, or {@code null} if the query is by id or expression. */
    public QueryFilter<JsonPointer> getQueryFilter() {
        return queryFilter;
    }

    /**
     * Sets the query filter.
     *
     * @param queryFilter the filter
     * @return this request
     */
    public QueryRequest setQueryFilter(QueryFilter<JsonPointer> queryFilter) {
        this.queryFilter = queryFilter;
        return this;
    }

    /** Returns the id of the named query, or {@code null}. */
    public String getQueryId() {
        return queryId;
    }

    /**
     * Sets the id of the named query.
     *
     * @param queryId the id
     * @return this request
     */
    public QueryRequest setQueryId(String queryId) {
        this.queryId = queryId;
        return this;
    }

    /** Returns the native query expression, or {@code null}. */
    public String getQueryExpression() {
        return queryExpression;
    }

    /**
     * Sets the native query expression.
     *
     * @param queryExpression the expression
     * @return this request
     */
    public QueryRequest setQueryExpression(String queryExpression) {
        this.queryExpression = queryExpression;
        return this;
    }

    /** Returns the page size; 0 means all results in one page. */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * Sets the page size.
     *
     * @param pageSize the page size; 0 for no paging
     * @return this request
     */
    public QueryRequest setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    /** Returns the cookie of the page to return, as answered by the previous page, or {@code null}. */
    public String getPagedResultsCookie() {
        return pagedResultsCookie;
    }

    /**
     * Sets the cookie of the page to return.
     *
     * @param pagedResultsCookie the cookie
     * @return this request
     */
    public QueryRequest setPagedResultsCookie(String pagedResultsCookie) {
        this.pagedResultsCookie = pagedResultsCookie;
        return this;
    }

    /** Returns how many results to skip before the page. */
    public int getPagedResultsOffset() {
        return pagedResultsOffset;
    }

    /**
     * Sets how many results to skip before the page.
     *
     * @param pagedResultsOffset the offset
     * @return this request
     */
    public QueryRequest setPagedResultsOffset(int pagedResultsOffset) {
        this.pagedResultsOffset = pagedResultsOffset;
        return this;
    }

    /** Returns how the total number of results should be counted. */
    public CountPolicy getTotalPagedResultsPolicy() {
        return totalPagedResultsPolicy;
    }

    /**
     * Sets how the total number of results should be counted.
     *
     * @param policy the policy; {@code null} stands for {@link CountPolicy#NONE}
     * @return this request
     */
    public QueryRequest setTotalPagedResultsPolicy(CountPolicy policy) {
        this.totalPagedResultsPolicy = policy != null ? policy : CountPolicy.NONE;
        return this;
    }

    /** Returns the sort keys, in order; the list can be changed. */
    public List<SortKey> getSortKeys() {
        return sortKeys;
    }

    /**
     * Adds sort keys.
     *
     * @param keys the keys
     * @return this request
     */
    public QueryRequest addSortKey(SortKey... keys) {
        sortKeys.addAll(Arrays.asList(keys));
        return this;
    }

    /** Returns whether only the number of results is asked for, not the results. */
    public boolean isCountOnly() {
        return countOnly;
    }

    /**
     * Sets whether only the number of results is asked for.
     *
     * @param countOnly whether to count only
     * @return this request
     */
    public QueryRequest setCountOnly(boolean countOnly) {
        this.countOnly = countOnly;
        return this;
    }

    @Override
    public QueryRequest setResourcePath(String path) {
        super.setResourcePath(path);
        return this;
    }

    @Override
    public QueryRequest setResourcePath(ResourcePath path) {
        super.setResourcePath(path);
        return this;
    }

    @Override
    public QueryRequest addField(JsonPointer... fields) {
        super.addField(fields);
        return this;
    }

    @Override
    public QueryRequest addField(String... fields) {
        super.addField(fields);
        return this;
    }

    @Override
    public QueryRequest setAdditionalParameter(String name, String value) throws BadRequestException {
        super.setAdditionalParameter(name, value);
        return this;
    }

    @Override
    public QueryRequest setResourceVersion(Version version) {
        super.setResourceVersion(version);
        return this;
    }

    @Override
    boolean isReservedParameter(String name) {
        return RESERVED.contains(name);
    }

    @Override
    void addJsonFields(Map<String, Object> json) {
        json.put("queryFilter", queryFilter != null ? queryFilter.toString() : null);
        json.put("queryId", queryId);
        json.put("queryExpression", queryExpression);
        json.put("pageSize", pageSize);
        json.put("pagedResultsCookie", pagedResultsCookie);
        json.put("pagedResultsOffset", pagedResultsOffset);
        json.put("totalPagedResultsPolicy", totalPagedResultsPolicy.toString());
        List<Object> keys = new ArrayList<>();
        for (SortKey key : sortKeys) {
            keys.add(key.toString());
        }
        json.put("sortKeys", keys);
        if (countOnly) {
            json.put("countOnly", true);
        }
    }
}
