/*
 * Runs repository queries for one resource type and builds the query response, including the
 * paging cookie and an optional total count. handleQuery checks the paging arguments, normalises
 * the sort keys, and calls handle. handle opens a connection, builds the parameter map with
 * getParameters, and streams rows from the TableHandler to the caller's handler. It asks for one
 * row more than the page size; that extra row, if one comes back, is encoded as the cookie for the
 * next page. The count is then taken from the countPolicies map; the EXACT policy runs a second,
 * count-only pass through handle on a copy of the request.
 */
package org.braledex.openidm.repo.jdbc.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CountPolicy;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.SortKey;
import org.braledex.openidm.repo.QueryConstants;
import org.braledex.openidm.repo.jdbc.TableHandler;
import org.braledex.openidm.repo.util.PagedResultsCookieUtil;
import org.braledex.openidm.util.RelationshipUtil;
import org.braledex.openidm.util.ResourceUtil;
import org.braledex.openidm.util.promise.Promises;
import org.braledex.services.context.Context;
import org.braledex.util.BiFunction;
import org.braledex.util.Strings;
import org.braledex.util.Supplier;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that handles the query functionality of the JDBC Repository Service.
 *
 */
class JDBCRepoServiceHandleQuery {
    final private static Logger logger = LoggerFactory.getLogger(JDBCRepoServiceHandleQuery.class);

    /**
     * Called once per handle invocation, so each query pass, including the extra count pass, opens
     * its own connection and closes it in handle's finally block.
     */
    final private Supplier<Connection, SQLException> getConnection;
    /**
     * Maps a resource path without its leading slash to its TableHandler. Only exactCountPolicy
     * uses it; handleQuery receives its handler from the caller.
     */
    private Function<String, TableHandler> tableHandlerFunction;

    /**
     * Shared result reporting CountPolicy.NONE with QueryResponse.NO_COUNT as the total, returned
     * whenever no count can be produced.
     */
    private static final CountQueryResults NO_COUNT_RESULTS =
            new CountQueryResults(CountPolicy.NONE, QueryResponse.NO_COUNT);

    /**
     * Ignores both the context and the request, so any policy mapped to it adds no total to the
     * response.
     */
    @VisibleForTesting
    static final BiFunction<Context, QueryRequest, CountQueryResults, ResourceException> noneCountPolicy = (c, r) -> NO_COUNT_RESULTS;

    /* Runs the matching "-count" query (or the query filter) to obtain an exact total */
    @VisibleForTesting
    final BiFunction<Context, QueryRequest, CountQueryResults, ResourceException> exactCountPolicy = (c, r) -> {
        // Looks up the table handler from the request's own resource path instead of the handler
        // passed to handleQuery.
        TableHandler tableHandler = tableHandlerFunction.apply(JDBCRepoService.trimStartingSlash(r.getResourcePath()));
        // Works on a copy so that changing the query id and paging for counting leaves the
        // caller's request unchanged.
        QueryRequest countRequest = Requests.copyOfQueryRequest(r);
        // A named query is counted through a companion query with the "-count" suffix; for
        // example, "query-all" becomes "query-all-count". If that query is not configured, no
        // count is returned. If the request has neither an id nor a filter, it is a query
        // expression and cannot be counted.
        if ( r.getQueryId() != null ) {
            String countQueryId = r.getQueryId() + "-count";
            if (!tableHandler.queryIdExists(countQueryId)) {
                logger.warn("Count query with id {} not found", countQueryId);
                return NO_COUNT_RESULTS;
            }
            countRequest.setQueryId(countQueryId);
        } else if ( r.getQueryFilter() == null ) {
            logger.warn("Count for queryExpressions not supported");
            return NO_COUNT_RESULTS;
        }
        // Page size 0 makes getParameters send 0 and keeps handle's callback from stopping early,
        // so the count row always reaches countResult. Clearing the offset and cookie means the
        // count covers the whole result set, not just the current page.
        countRequest.setCountOnly(true);
        countRequest.setPageSize(0);
        countRequest.setPagedResultsOffset(0);
        countRequest.setPagedResultsCookie(null);
        String fullId = r.getResourcePath();
        String type = JDBCRepoService.trimStartingSlash(fullId);
        final List<ResourceResponse> countResult = new ArrayList<>();

        // Passes no sort keys and page size 0, and collects every returned row into the local
        // list.
        handle(fullId, countRequest, tableHandler, Collections.emptyList(), 0, type, c, countResult::add);
        if ( !countResult.isEmpty()) {
            // The count query is expected to return a single row whose content holds the number
            // under "total".
            int resultCount = countResult.get(0).getContent().get("total").asInteger();
            return new CountQueryResults(CountPolicy.EXACT, resultCount);
        } else {
            logger.debug("Count query failed");
            return NO_COUNT_RESULTS;
        }
    };

    /**
     * Filled in the constructor. ESTIMATE shares the none policy, so only EXACT (or a count-only
     * request) produces a total.
     */
    private final Map<CountPolicy, BiFunction<Context, QueryRequest, CountQueryResults, ResourceException>> countPolicies = new EnumMap<>(CountPolicy.class);

    JDBCRepoServiceHandleQuery(Supplier<Connection, SQLException> getConnection, Function<String, TableHandler> tableHandlerFunction) {
        this.getConnection = getConnection;
        this.tableHandlerFunction = tableHandlerFunction;

        countPolicies.put(CountPolicy.NONE, noneCountPolicy);
        countPolicies.put(CountPolicy.ESTIMATE, noneCountPolicy);
        countPolicies.put(CountPolicy.EXACT, exactCountPolicy);
    }

    /**
     * Runs the query for a request and returns a promise. The promise holds a QueryResponse with
     * the next-page cookie and count, or it fails with the ResourceException that occurred. Other
     * exceptions are wrapped in an InternalServerErrorException. The request's count-only flag is
     * changed along the way.
     */
    Promise<QueryResponse, ResourceException> handleQuery(String fullId, String type
            , Context context
            , QueryRequest request
            , QueryResourceHandler handler
            , TableHandler tableHandler) {

        //Saves the requested policy, but then calculates a quick Count if Only
        CountPolicy countPolicy = request.isCountOnly() ? CountPolicy.EXACT : request.getTotalPagedResultsPolicy();

        // A cookie and a non-zero offset cannot be combined, so the request is rejected before any
        // connection is opened.
        if (request.getPagedResultsCookie() != null && request.getPagedResultsOffset() != 0) {
            return JDBCRepoService.ONLY_SINGLE_PAGING_MECHANISM_IS_SUPPORTED;
        }

        try {
            logger.trace("Full id: {} Extracted type: {}", fullId, type);

            final String pagedResultsCookie;

            //If CountOnly (see above) then Pagination is not set
            if ( request.isCountOnly()) {
                // A count-only request streams no rows here; the EXACT count pass below does all
                // the work.
                pagedResultsCookie = null;
            } else {
                //Set to false for this function
                request.setCountOnly(false);

                // Throws BadRequestException for a negative size; 0 means the query is not paged.
                int requestPageSize = getValidRequestPageSize(request);
                List<SortKey> sortKeys = adjustSortKeys(request.getSortKeys(), requestPageSize);

                // Rows go straight to the caller's handler. The return value holds the first row
                // beyond the page, or null if the query returned no more rows.
                AtomicReference<JsonValue> topOfNextPage = handle(fullId, request, tableHandler, sortKeys, requestPageSize, type, context, handler);
                // For example, with page size 10 and 11 rows returned, the eleventh row's sort-key
                // values become the cookie. With 10 or fewer rows, or when paging is off, the
                // cookie stays null.
                pagedResultsCookie = ((requestPageSize == 0 ) || (topOfNextPage.get() == null))
                        ? null
                        : PagedResultsCookieUtil.sortKeyValuesToCookie(topOfNextPage.get(), sortKeys);
            }

            //Handle Count
            CountQueryResults resultCount = countPolicies.get(countPolicy).apply(context, request);

            // The count is computed after the rows have been streamed, using the policy chosen
            // before count-only was cleared. The chosen entry's CountQueryResults supply both the
            // reported policy and the total.
            return Promises.newResultPromise(Responses.newQueryResponse(pagedResultsCookie, resultCount.countPolicy, resultCount.total));
        } catch (ResourceException e) {
            return Promises.newExceptionPromise(e);
        } catch (Exception e) {
            // Non-resource failures, such as runtime errors from the table handler, are reported
            // as a generic query failure that keeps the cause.
            return Promises.newExceptionPromise(new InternalServerErrorException("Query failed", e));
        }
    }

    /**
     * Decodes the request cookie into sort-key values and checks that they match the current sort
     * keys. Throws BadRequestException when they do not match.
     */
    private JsonValue getValidPageResultsCookie(String requestPageCookie, List<SortKey> sortKeys) throws BadRequestException {
        JsonValue pagedResultsCookie = PagedResultsCookieUtil.cookieToSortKeyValues(requestPageCookie);
        PagedResultsCookieUtil.validatePagedResultsCookie(pagedResultsCookie, sortKeys);
        return pagedResultsCookie;
    }

    /**
     * Set the fixed parameters that will always be present in a query, regardless of query type
     * (specific explicit query or a query filter).
     * @param request Query request
     * @param sortKeys Sort keys to apply
     * @param requestPageSize The pagination pageSize
     * @return Map containing the constant query parameters.
     */
    private Map<String, Object> getParameters(QueryRequest request, List<SortKey> sortKeys, int requestPageSize) throws BadRequestException {
        // Additional request parameters are copied first, so the fixed keys written below replace
        // any additional parameter with the same name.
        Map<String, Object> params = new HashMap<>();
        params.putAll(request.getAdditionalParameters());
        params.put("_queryId", request.getQueryId());
        params.put("_queryFilter", request.getQueryFilter());
        // Asks the database for one extra row to detect a next page; for example, page size 10
        // requests 11 rows. Page size 0 is passed through unchanged.
        params.put(QueryConstants.PAGE_SIZE, requestPageSize > 0 ? requestPageSize + 1 : 0);

        JsonValue pagedResultsCookie = getValidPageResultsCookie(request.getPagedResultsCookie(), sortKeys);
        // The offset is used only when there is no cookie, and negative offsets are clamped; for
        // example, -5 becomes 0. With a cookie present, the offset is set to null and the cookie
        // values decide where the page starts.
        params.put(QueryConstants.PAGED_RESULTS_OFFSET, Strings.isNullOrEmpty(request.getPagedResultsCookie()) ? Integer.valueOf(Math.max(0, request.getPagedResultsOffset())) : null);
        params.put(QueryConstants.PAGED_RESULTS_COOKIE, pagedResultsCookie.asMap());
        params.put(QueryConstants.SORT_KEYS, sortKeys);
        params.put("requestCount", request.isCountOnly());
        return params;
    }

    /**
     * Rejects negative sizes with a BadRequestException; 0 is allowed and disables paging.
     */
    private int getValidRequestPageSize(QueryRequest request) throws BadRequestException {
        final int requestPageSize = request.getPageSize();
        if ( requestPageSize < 0 ) {
            throw new BadRequestException("_pageSize must be a value of 0 or more.");
        }
        return requestPageSize;
    }

    /**
     * Executes one query pass on a new connection and returns a reference holding the content of
     * the first row beyond the requested page. A missing table handler becomes an internal error.
     * SQL errors are wrapped in InternalServerErrorException, and the connection is closed on
     * every path.
     */
    private AtomicReference<JsonValue> handle(String fullId, QueryRequest request, TableHandler tableHandler, List<SortKey> sortKeys, int requestPageSize, String type, Context context, QueryResourceHandler handler) throws ResourceException {
        Connection connection = null;
        AtomicReference<JsonValue> topOfNextPage = new AtomicReference<>(null);

        try {
            if (tableHandler == null) {
                throw ResourceException.newResourceException(ResourceException.INTERNAL_ERROR,
                        "No handler configured for resource type " + type);
            }

            connection = getConnection.get();
            // Every statement commits on its own, since this method never commits or rolls back.
            connection.setAutoCommit(true);

            AtomicInteger handledRecords = new AtomicInteger(0);

            Map<String, Object> params = getParameters(request, sortKeys, requestPageSize);

            // The callback's boolean return controls iteration: false from the caller's handler
            // also ends the query early.
            tableHandler.query(context, type, params, connection, (resource)->{
                // getAndIncrement counts rows already passed on. With page size 10, rows 0 to 9 go
                // to the handler; the eleventh sees 10 >= 10, is kept as the next-page marker, and
                // is never handed to the handler.
                if (requestPageSize > 0 && handledRecords.getAndIncrement() >= requestPageSize) {
                    topOfNextPage.set(resource.getContent());
                    return false; // returning false stops query iteration
                }
                return handler.handleResource(resource);
            });
        } catch (SQLException ex) {
            if (logger.isDebugEnabled()) {
                logger.debug("SQL Exception in query of {} with error code {}, sql state {}", fullId, ex.getErrorCode(),
                        ex.getSQLState(), ex);
            }
            // Keeps the driver's message and cause, and reports the failure as a server error
            // instead of a SQL-specific exception.
            throw new InternalServerErrorException("Querying failed: " + ex.getMessage(), ex);
        } catch (ResourceException ex) {
            logger.debug("ResourceException in query of {}", fullId, ex);
            throw ex;
        } finally {
            // The connection may still be null here if obtaining it or the handler check failed;
            // loggedClose is called either way.
            CleanupHelper.loggedClose(connection);
        }
        return topOfNextPage;
    }


    /**
     * Ensures if sort keys do not match to relationship collection and resource
     * then add these if needed and also uses the id for paged results
     *
     * @param sortKeys Any sort keys provided.
     * @param requestPageSize The pagination pageSize
     * @return A new adjusted list of sort keys
     */
    private List<SortKey> adjustSortKeys(List<SortKey> sortKeys, int requestPageSize) {
        final List<SortKey> adjustedSorts = new ArrayList<>();
        boolean noIdSortKey = true;
        // Sorting on the relationship reference is replaced by two keys in the same direction: its
        // resource collection and then its resource id.
        for (final SortKey sortKey : sortKeys) {
            if (sortKey.getField().equals(RelationshipUtil.REF_PTR)) {
                if (sortKey.isAscendingOrder()) {
                    adjustedSorts.add(SortKey.ascendingOrder(RelationshipUtil.REF_RESOURCE_COLLECTION_PTR));
                    adjustedSorts.add(SortKey.ascendingOrder(RelationshipUtil.REF_RESOURCE_ID_PTR));
                } else {
                    adjustedSorts.add(SortKey.descendingOrder(RelationshipUtil.REF_RESOURCE_COLLECTION_PTR));
                    adjustedSorts.add(SortKey.descendingOrder(RelationshipUtil.REF_RESOURCE_ID_PTR));
                }
            } else {
                adjustedSorts.add(sortKey);
            }
            // This check looks at the original field name, so an expanded reference sort does not
            // count as an id sort.
            if (sortKey.getField().equals(ResourceUtil.RESOURCE_FIELD_CONTENT_ID_POINTER)) {
                noIdSortKey = false;
            }
        }
        // When the query is sorted or paged and no key sorts on the content id, an ascending id
        // key is appended as a tiebreaker. For example, [name desc] with page size 10 becomes
        // [name desc, id asc]. With no keys and page size 0, the list stays empty.
        if ((!sortKeys.isEmpty() || requestPageSize > 0) && noIdSortKey) {
            adjustedSorts.add(SortKey.ascendingOrder(ResourceUtil.RESOURCE_FIELD_CONTENT_ID_POINTER));
        }
        return adjustedSorts;
    }

    /**
     * Immutable pair of the count policy to report and the total that goes with it.
     */
    static class CountQueryResults {
        final CountPolicy countPolicy;
        final int total;

        CountQueryResults(CountPolicy countPolicy, int total) {
            this.countPolicy = countPolicy;
            this.total = total;
        }
    }
}
