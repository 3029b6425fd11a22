package org.braledex.openidm.repo.jdbc.impl;

/**
 * Builder which can generate a WITH statement.
 */
class WithSQLBuilder extends SQLBuilder {

    private final String withAlias;
    private final SQLBuilder withSelect;
    private final SQLBuilder usingSQL;

    /**
     * Creates an instance of the class.
     *
     * @param orderByFactory the factory to create ORDER BY statement if needed
     * @param usingSQL the select to use the defined CTE query.
     * @param withSelect the select as a CTE query for using
     * @param withAlias the alias of the CTE query
     */
    WithSQLBuilder(OrderByFactory orderByFactory, String withAlias, SQLBuilder withSelect, SQLBuilder usingSQL) {
        super(orderByFactory);
        this.withAlias = withAlias;
        this.withSelect = withSelect;
        this.usingSQL = usingSQL;
    }

    /**
     * The output has the form "WITH alias as (select) using-select", so usingSQL must refer to
     * withAlias to use the CTE; the ORDER BY factory is only handed to the parent.
     */
    @Override
    public String toSQL() {
        // Render a query with WITH statement.
        return "WITH " + withAlias + " as (" + withSelect.toSQL() + ") " + usingSQL.toSQL();
    }
}
