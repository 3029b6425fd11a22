// Stand-in for the maker's library org.braledex.json.resource.http: only the members this program calls.
package org.braledex.json.resource.http;

import org.braledex.http.routing.Version;

/** Names and versions of the CREST protocol over HTTP. */
public final class HttpUtils {

    /** CREST protocol version 1.0. */
    public static final Version PROTOCOL_VERSION_1 = Version.version(1, 0);
    /** CREST protocol version 2.0. */
    public static final Version PROTOCOL_VERSION_2 = Version.version(2, 0);
    /** CREST protocol version 2.1. */
    public static final Version PROTOCOL_VERSION_2_1 = Version.version(2, 1);
    /** CREST protocol version 2.2. */
    public static final Version PROTOCOL_VERSION_2_2 = Version.version(2, 2);
    /** The protocol version spoken when none is chosen: the newest. */
    public static final Version DEFAULT_PROTOCOL_VERSION = PROTOCOL_VERSION_2_2;

    /** The header naming the protocol and resource versions, e.g. {@code protocol=2.1,resource=1.0}. */
    public static final String HEADER_X_VERSION_API = "Accept-API-Version";
    /** The header holding the expected revision. */
    public static final String HEADER_IF_MATCH = "If-Match";
    /** The header which, set to {@code *}, makes a PUT a create. */
    public static final String HEADER_IF_NONE_MATCH = "If-None-Match";
    /** The header holding the revision of the answered resource. */
    public static final String HEADER_ETAG = "ETag";

    public static final String PARAM_ACTION = "_action";
    public static final String PARAM_FIELDS = "_fields";
    public static final String PARAM_QUERY_ID = "_queryId";
    public static final String PARAM_QUERY_FILTER = "_queryFilter";
    public static final String PARAM_QUERY_EXPRESSION = "_queryExpression";
    public static final String PARAM_PAGE_SIZE = "_pageSize";
    public static final String PARAM_PAGED_RESULTS_COOKIE = "_pagedResultsCookie";
    public static final String PARAM_PAGED_RESULTS_OFFSET = "_pagedResultsOffset";
    public static final String PARAM_SORT_KEYS = "_sortKeys";
    public static final String PARAM_TOTAL_PAGED_RESULTS_POLICY = "_totalPagedResultsPolicy";

    private HttpUtils() {
    }
}
