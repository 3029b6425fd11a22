package org.braledex.openidm.repo.jdbc.impl;

import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.openidm.repo.QueryConstants;

/**
 * A select with {@code LIMIT}/{@code OFFSET} paging (MySQL, MariaDB, PostgreSQL). The page size and offset are
 * taken from the query parameters and bound as {@code <prefix>pageSizeParam} and {@code <prefix>offsetParam}; a page
 * size of 0 or none means no limit.
 */
class PaginationSelect extends SelectBuilder {

    /** The largest row count, standing in for "no limit" where an OFFSET needs a LIMIT. */
    private static final String NO_LIMIT = "9223372036854775807";

    final Integer offsetParam;
    final Integer pageSizeParam;
    final String bindPrefix;

    PaginationSelect(JsonValue queryParams, String bindPrefix, Map<String, Object> replacementTokens,
            OrderByFactory orderByFactory) {
        super(orderByFactory);
        this.bindPrefix = bindPrefix;
        final Integer offset = queryParams.get(QueryConstants.PAGED_RESULTS_OFFSET).asInteger();
        final Integer pageSize = queryParams.get(QueryConstants.PAGE_SIZE).asInteger();
        // A negative offset is clamped to 0; a missing one stays null.
        this.offsetParam = offset == null ? null : Math.max(0, offset);
        // A page size of 0 or less means no limit.
        this.pageSizeParam = pageSize == null || pageSize <= 0 ? null : pageSize;
        if (offsetParam != null) {
            // An offset of 0 is still bound, even though toSQL then leaves out OFFSET.
            replacementTokens.put(bindPrefix + "offsetParam", offsetParam);
        }
        if (pageSizeParam != null) {
            replacementTokens.put(bindPrefix + "pageSizeParam", pageSizeParam);
        }
    }

    @Override
    public String toSQL() {
        final boolean hasOffset = offsetParam != null && offsetParam > 0;
        // No limit and no positive offset leave the select as it is.
        if (pageSizeParam == null && !hasOffset) {
            return super.toSQL();
        }
        // An offset without a page size still needs a LIMIT, because MySQL accepts OFFSET only
        // after LIMIT. NO_LIMIT fills that place. For example, page size 11 and offset 20 give
        // "LIMIT ${int:pageSizeParam} OFFSET ${int:offsetParam}".
        return super.toSQL()
                + " LIMIT " + (pageSizeParam != null ? "${int:" + bindPrefix + "pageSizeParam}" : NO_LIMIT)
                + (hasOffset ? " OFFSET ${int:" + bindPrefix + "offsetParam}" : "");
    }
}
