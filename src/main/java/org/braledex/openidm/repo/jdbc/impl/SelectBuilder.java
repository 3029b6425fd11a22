package org.braledex.openidm.repo.jdbc.impl;

/**
 * Subclass of the SQLBuilder for SELECT statements.
 */
class SelectBuilder extends SQLBuilder {


    /**
     * Construct a SelectBuilder.
     * @param orderByFactory The functional interface that creates the orderBy clause.
     */
    SelectBuilder(final OrderByFactory orderByFactory) {
        super(orderByFactory);
    }

    @Override
    public String toSQL() {
        // The clauses are added in SQL grammar order: columns, FROM, joins, WHERE, GROUP BY, ORDER
        // BY. Each part must render its own leading keyword or an empty string.
        return " SELECT " + getColumns().toSQL()
            + getFromClause().toSQL()
            + getJoinClause().toSQL()
            + getWhereClause().toSQL()
            + getGroupByClause().toSQL()
            + getOrderByClause().toSQL();
    }
}
