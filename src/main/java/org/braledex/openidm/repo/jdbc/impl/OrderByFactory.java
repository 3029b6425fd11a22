package org.braledex.openidm.repo.jdbc.impl;

/**
 * Makes the ORDER BY terms of a dialect.
 */
@FunctionalInterface
public interface OrderByFactory {

    /** Orders by the select alias only, leaving NULLs where the database puts them. */
    OrderByFactory NO_NULL_HANDLING_ORDER_BY_FACTORY =
            (tableColumn, orderColumn, ascending, isNotNull) -> new OrderBy(orderColumn, ascending, isNotNull);

    /**
     * Makes an ORDER BY term.
     *
     * @param tableColumn the column or expression sorted on, as it appears in the select list
     * @param orderColumn the select alias of that column
     * @param ascending whether to sort ascending
     * @param isNotNull whether the column never holds NULL
     * @return the term
     */
    OrderBy create(String tableColumn, String orderColumn, boolean ascending, boolean isNotNull);

    /**
     * One ORDER BY term: {@code <orderColumn> ASC|DESC}.
     */
    class OrderBy {
        /**
         * The select alias. Dialects that handle NULLs also need the table column, as MySQLOrderBy
         * keeps.
         */
        final String orderColumn;
        final boolean ascending;
        /**
         * Lets a dialect skip its NULL-ordering term for columns that never hold NULL.
         */
        final boolean isNotNull;

        OrderBy(String orderColumn, boolean ascending, boolean isNotNull) {
            this.orderColumn = orderColumn;
            this.ascending = ascending;
            this.isNotNull = isNotNull;
        }

        /**
         * Returns the SQL of the term.
         *
         * @return the term
         */
        public String toSQL() {
            // For example, alias "name" descending gives "name DESC", and NULLs fall wherever the
            // database puts them.
            return orderColumn + (ascending ? " ASC" : " DESC");
        }
    }
}
