package org.braledex.openidm.repo.jdbc.impl;

import org.braledex.openidm.repo.jdbc.ColumnMapping;

/**
 * A select of the number of matching objects, {@code SELECT COUNT(<id column>) AS <alias>}. The sort columns,
 * ORDER BY terms and paging that a query adds are left out, since they do not change the count.
 */
class ExactCountSelect extends SelectBuilder {

    private final String alias;
    private final ColumnMapping idColumn;

    ExactCountSelect(String alias, ColumnMapping idColumn) {
        super(OrderByFactory.NO_NULL_HANDLING_ORDER_BY_FACTORY);
        this.alias = alias;
        this.idColumn = idColumn;
    }

    /**
     * Added columns and ORDER BY terms are ignored, so the select keeps its single COUNT column.
     */
    @Override
    public SQLBuilder addColumn(String column, String columnAlias) {
        return this;
    }

    @Override
    public SQLBuilder orderBy(String tableColumn, String orderColumn, boolean ascending, Boolean isNotNull) {
        return this;
    }

    @Override
    public String toSQL() {
        // Example: alias total and id column objectid give " SELECT COUNT(objectid) AS total"
        // followed by the FROM, JOIN and WHERE parts.
        return " SELECT COUNT(" + idColumn.dbColName + ") AS " + alias
                + getFromClause().toSQL()
                + getJoinClause().toSQL()
                + getWhereClause().toSQL();
    }
}
