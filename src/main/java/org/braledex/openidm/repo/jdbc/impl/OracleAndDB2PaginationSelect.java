package org.braledex.openidm.repo.jdbc.impl;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.json.JsonValue;

/**
 * Paging by row number, for Oracle and DB2: the select, without its ORDER BY, is numbered by
 * {@code ROW_NUMBER() OVER (ORDER BY ...)} in its sort order (the id column's when it has none), and the rows after
 * the offset, up to the page size, are kept. The end row is bound as {@code <prefix>endParam}.
 */
class OracleAndDB2PaginationSelect extends PaginationSelect {

    private final Predicate<String> isIdColumn;

    OracleAndDB2PaginationSelect(JsonValue queryParams, String bindPrefix, Map<String, Object> replacementTokens,
            OrderByFactory orderByFactory, Predicate<String> isIdColumn) {
        super(queryParams, bindPrefix, replacementTokens, orderByFactory);
        this.isIdColumn = isIdColumn;
        // The last row number kept is the offset plus the page size. For example, offset 20 and
        // page size 11 keep rows 21 to 31. The sum is taken as a long and capped at
        // Integer.MAX_VALUE so it cannot overflow.
        if (pageSizeParam != null) {
            final long end = (offsetParam == null ? 0L : offsetParam) + pageSizeParam;
            replacementTokens.put(bindPrefix + "endParam", (int) Math.min(Integer.MAX_VALUE, end));
        }
    }

    @Override
    public String toSQL() {
        final String select = " SELECT " + getColumns().toSQL()
                + getFromClause().toSQL()
                + getJoinClause().toSQL()
                + getWhereClause().toSQL()
                + getGroupByClause().toSQL();
        // An offset of 0 is the same as no offset and gives "rn_ > 0".
        final boolean hasOffset = offsetParam != null && offsetParam > 0;
        if (pageSizeParam == null && !hasOffset) {
            // Without paging, the plain select keeps its own ORDER BY.
            return select + getOrderByClause().toSQL();
        }
        // The inner select has no ORDER BY, so ROW_NUMBER alone sets the order. The outer "ORDER
        // BY rn_" is what returns the rows in that order.
        return "SELECT * FROM (SELECT q_.*, ROW_NUMBER() OVER (ORDER BY " + rowOrder() + ") AS rn_ FROM ("
                + select + ") q_) p_ WHERE rn_ > " + (hasOffset ? "${int:" + bindPrefix + "offsetParam}" : "0")
                + (pageSizeParam != null ? " AND rn_ <= ${int:" + bindPrefix + "endParam}" : "")
                + " ORDER BY rn_";
    }

    /**
     * The order of the row numbers: the select's ORDER BY terms, which name select aliases, or else its id column,
     * or else its first column.
     */
    private String rowOrder() {
        if (!getOrderBys().isEmpty()) {
            // The terms name select aliases, which are visible as columns of q_.
            return getOrderBys().stream().map(OrderByFactory.OrderBy::toSQL).collect(Collectors.joining(", "));
        }
        final List<Column> columns = getColumnsList();
        for (Column column : columns) {
            final String name = column.alias != null ? column.alias : column.column;
            if (isIdColumn.test(name)) {
                return name;
            }
        }
        // A constant "1" gives row numbers in no defined order.
        return columns.isEmpty() ? "1" : (columns.get(0).alias != null ? columns.get(0).alias : columns.get(0).column);
    }
}
