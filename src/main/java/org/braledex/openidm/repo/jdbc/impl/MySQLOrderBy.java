package org.braledex.openidm.repo.jdbc.impl;

/**
 * Renders ORDER BY for MySQL and MariaDB, which sort NULL first when ascending. A nullable column gets an extra
 * term so that NULLs come last when ascending and first when descending, as the keyset paging expects.
 */
public class MySQLOrderBy extends OrderByFactory.OrderBy {

    /**
     * The CASE term tests the table column, while the sort itself uses the select alias.
     */
    private final String tableColumn;

    MySQLOrderBy(String tableColumn, String orderColumn, boolean ascending, boolean isNotNull) {
        super(orderColumn, ascending, isNotNull);
        this.tableColumn = tableColumn;
    }

    @Override
    public String toSQL() {
        // A column that can hold no NULL needs no extra term.
        if (isNotNull) {
            return super.toSQL();
        }
        final String direction = ascending ? " ASC" : " DESC";
        // For example, ascending t.x aliased x gives "CASE WHEN t.x IS NULL THEN 1 ELSE 0 END ASC,
        // x ASC", so non-NULL rows come first.
        return "CASE WHEN " + tableColumn + " IS NULL THEN 1 ELSE 0 END" + direction + ", " + orderColumn + direction;
    }
}
