/*
 * ORDER BY term for SQL Server that makes NULL placement explicit for nullable columns and uses
 * the inherited form for NOT NULL columns.
 */
package org.braledex.openidm.repo.jdbc.impl;

public class MSSQLOrderBy extends OrderByFactory.OrderBy {

    /**
     * Column tested for NULL, which can differ from the ordering expression in orderColumn.
     */
    private final String tableColumn;

    MSSQLOrderBy(String tableColumn, String orderColumn, boolean ascending, boolean isNotNull) {
        super(orderColumn, ascending, isNotNull);
        this.tableColumn = tableColumn;
    }

    @Override
    public String toSQL() {
        if (isNotNull) {
            return super.toSQL();
        } else {
            // The CASE key sorts non-NULL rows (0) before NULL rows (1) when ascending, and NULLs
            // first when descending. For example, ascending over 'b', NULL, 'a' gives 'a', 'b',
            // NULL.
            return ascending
                    ? "CASE WHEN " + tableColumn + " IS NULL THEN 1 ELSE 0 END ASC, " + orderColumn + " ASC"
                    : "CASE WHEN " + tableColumn + " IS NULL THEN 1 ELSE 0 END DESC, " + orderColumn + " DESC";
        }
    }
}
