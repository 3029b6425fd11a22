/*
 * Paged SELECT for SQL Server, built with OFFSET/FETCH syntax.
 */
package org.braledex.openidm.repo.jdbc.impl;

import java.util.Map;

import org.braledex.json.JsonValue;

public class MSSQLPaginationSelect extends PaginationSelect {
    MSSQLPaginationSelect(JsonValue queryParams, String bindPrefix, Map<String, Object> replacementTokens, OrderByFactory orderByFactory) {
        super(queryParams, bindPrefix, replacementTokens, orderByFactory);
    }

    @Override
    public String toSQL() {
        // Assembles the clauses in SQL order so that OFFSET and FETCH follow ORDER BY, as SQL
        // Server requires. Each paging part is added only when its parameter is set, and its value
        // is bound later through the ${int:...} token under the bind prefix.
        return  "SELECT "
                + getColumns().toSQL()
                + getFromClause().toSQL()
                + getJoinClause().toSQL()
                + getWhereClause().toSQL()
                + getGroupByClause().toSQL()
                + getOrderByClause().toSQL()
                + (offsetParam != null ? " OFFSET ${int:" + bindPrefix + "offsetParam} ROWS " : "")
                + (pageSizeParam != null ? " FETCH NEXT ${int:" + bindPrefix + "pageSizeParam} ROWS ONLY " : "");
    }
}
