package org.braledex.openidm.repo.jdbc.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.braledex.openidm.repo.util.Clause;

/**
 * Collects the parts of a select (columns, FROM, joins, WHERE, GROUP BY, ORDER BY) and renders them; subclasses
 * decide how the parts are put together in {@link #toSQL()}. Subselects and join conditions are rendered only when
 * the select is.
 */
public abstract class SQLBuilder {

    /**
     * Renders one part of the select.
     */
    @FunctionalInterface
    public interface Renderer {
        /**
         * Returns the part's SQL, with its keyword and a leading space, or an empty string.
         *
         * @return the SQL
         */
        String toSQL();
    }

    /**
     * A selected column or expression and its alias (null if it has none).
     */
    static final class Column {
        final String column;
        final String alias;

        Column(String column, String alias) {
            this.column = column;
            this.alias = alias;
        }

        /**
         * Without an alias the column or expression is rendered as given.
         */
        String toSQL() {
            return alias == null ? column : column + " AS " + alias;
        }
    }

    /**
     * A join under construction, completed by its condition.
     */
    public final class Join {
        private final String type;
        private final Supplier<String> table;
        private final String alias;

        private Join(String type, Supplier<String> table, String alias) {
            this.type = type;
            this.table = table;
            this.alias = alias;
        }

        /**
         * Sets the join condition and adds the join to the select.
         *
         * @param condition the condition
         * @return the select
         */
        public SQLBuilder on(Clause condition) {
            // The table, a subselect's text and the condition are rendered only when the select
            // is. Changes made to them after this call still show up.
            final Renderer join = () -> " " + type + " " + table.get() + " " + alias + " ON " + condition.toSQL();
            // Any type other than INNER JOIN is kept with the left joins.
            if (INNER_JOIN.equals(type)) {
                innerJoins.add(join);
            } else {
                leftJoins.add(join);
            }
            // Returns the enclosing select so that chaining goes on after the join.
            return SQLBuilder.this;
        }
    }

    private static final String INNER_JOIN = "INNER JOIN";
    private static final String LEFT_JOIN = "LEFT JOIN";

    private final OrderByFactory orderByFactory;
    private final List<Column> columns = new ArrayList<>();
    /**
     * With no FROM set, the part renders as nothing.
     */
    private Renderer from = () -> "";
    private final List<Renderer> innerJoins = new ArrayList<>();
    private final List<Renderer> leftJoins = new ArrayList<>();
    private Clause where;
    private final List<String> groupBys = new ArrayList<>();
    private final List<OrderByFactory.OrderBy> orderBys = new ArrayList<>();

    /**
     * Creates a builder.
     *
     * @param orderByFactory the factory of the dialect's ORDER BY terms
     */
    protected SQLBuilder(OrderByFactory orderByFactory) {
        this.orderByFactory = orderByFactory;
    }

    /**
     * Renders the statement.
     *
     * @return the SQL, with tokens
     */
    public abstract String toSQL();

    /**
     * Adds a selected column under an alias.
     *
     * @param column the column or expression
     * @param alias the alias, or null
     * @return this select
     */
    public SQLBuilder addColumn(String column, String alias) {
        columns.add(new Column(column, alias));
        return this;
    }

    /**
     * Adds a selected column without an alias.
     *
     * @param column the column or expression
     * @return this select
     */
    public SQLBuilder addColumn(String column) {
        return addColumn(column, null);
    }

    /**
     * Selects from a table.
     *
     * @param table the table
     * @param alias the alias
     * @return this select
     */
    public SQLBuilder from(String table, String alias) {
        // Each from call replaces the earlier one; the last call wins.
        from = () -> " FROM " + table + " " + alias;
        return this;
    }

    /**
     * Selects from a table (or a WITH alias) under its own name.
     *
     * @param table the table
     * @return this select
     */
    public SQLBuilder from(String table) {
        from = () -> " FROM " + table;
        return this;
    }

    /**
     * Selects from a subselect.
     *
     * @param subSelect the subselect
     * @param alias the alias
     * @return this select
     */
    public SQLBuilder from(SQLBuilder subSelect, String alias) {
        // The subselect is rendered again each time this select is.
        from = () -> " FROM (" + subSelect.toSQL() + ") " + alias;
        return this;
    }

    /**
     * Starts a LEFT JOIN of a table.
     *
     * @param table the table
     * @param alias the alias
     * @return the join, to complete with {@link Join#on}
     */
    public Join leftJoin(String table, String alias) {
        // The join is added only by Join.on; a Join left without a condition changes nothing.
        return new Join(LEFT_JOIN, () -> table, alias);
    }

    /**
     * Starts a LEFT JOIN of a subselect.
     *
     * @param subSelect the subselect
     * @param alias the alias
     * @return the join, to complete with {@link Join#on}
     */
    public Join leftJoin(SQLBuilder subSelect, String alias) {
        return new Join(LEFT_JOIN, () -> "(" + subSelect.toSQL() + ")", alias);
    }

    /**
     * Starts an INNER JOIN of a table.
     *
     * @param table the table
     * @param alias the alias
     * @return the join, to complete with {@link Join#on}
     */
    public Join join(String table, String alias) {
        return new Join(INNER_JOIN, () -> table, alias);
    }

    /**
     * Sets the condition of the select.
     *
     * @param condition the condition
     * @return this select
     */
    public SQLBuilder where(Clause condition) {
        where = condition;
        return this;
    }

    /**
     * Adds a condition to the select's condition.
     *
     * @param condition the condition
     * @return this select
     */
    public SQLBuilder andWhere(Clause condition) {
        where = where == null ? condition : where.and(condition);
        return this;
    }

    /**
     * Adds a GROUP BY column.
     *
     * @param column the column
     * @return this select
     */
    public SQLBuilder addGroupBy(String column) {
        groupBys.add(column);
        return this;
    }

    /**
     * Adds an ORDER BY term.
     *
     * @param tableColumn the column or expression sorted on
     * @param orderColumn its select alias
     * @param ascending whether to sort ascending
     * @param isNotNull whether the column never holds NULL; null counts as false
     * @return this select
     */
    public SQLBuilder orderBy(String tableColumn, String orderColumn, boolean ascending, Boolean isNotNull) {
        // A null isNotNull is taken as false.
        orderBys.add(orderByFactory.create(tableColumn, orderColumn, ascending, Boolean.TRUE.equals(isNotNull)));
        return this;
    }

    /**
     * Returns a select that is this one UNION ALL the other.
     *
     * @param unionTo the other select
     * @return the union
     */
    SQLBuilder unionAll(final SQLBuilder unionTo) {
        final SQLBuilder first = this;
        // The union keeps no columns, joins or ORDER BY of its own. Its text is both selects
        // joined by UNION ALL.
        return new SQLBuilder(orderByFactory) {
            @Override
            public String toSQL() {
                return first.toSQL() + " UNION ALL " + unionTo.toSQL();
            }

            @Override
            List<Column> getColumnsList() {
                // A UNION's result columns are named after its first select, so those columns
                // describe the union.
                return first.getColumnsList();
            }
        };
    }

    /**
     * Returns the ORDER BY terms.
     *
     * @return the terms
     */
    List<OrderByFactory.OrderBy> getOrderBys() {
        return Collections.unmodifiableList(orderBys);
    }

    /**
     * Returns the selected columns; for a union, those of its first select.
     *
     * @return the columns
     */
    List<Column> getColumnsList() {
        return Collections.unmodifiableList(columns);
    }

    /**
     * Renders the column list; {@code *} when there is none.
     *
     * @return the column list renderer
     */
    Renderer getColumns() {
        // An empty column list renders as "*".
        return () -> columns.isEmpty()
                ? "*"
                : columns.stream().map(Column::toSQL).collect(Collectors.joining(", "));
    }

    /**
     * Renders the FROM clause.
     *
     * @return the renderer
     */
    Renderer getFromClause() {
        return () -> from.toSQL();
    }

    /**
     * Renders the joins: the inner joins first, then the left joins, each in the order added, so that a left join
     * (of a sort key's property table, say) may refer to a table joined after it was added.
     *
     * @return the renderer
     */
    Renderer getJoinClause() {
        // No separator is added, because each join renders with its own leading space.
        return () -> innerJoins.stream().map(Renderer::toSQL).collect(Collectors.joining())
                + leftJoins.stream().map(Renderer::toSQL).collect(Collectors.joining());
    }

    /**
     * Renders the WHERE clause.
     *
     * @return the renderer
     */
    Renderer getWhereClause() {
        return () -> {
            // A null condition, or one that renders empty, leaves out the WHERE keyword.
            final String condition = where == null ? "" : where.toSQL();
            return condition.isEmpty() ? "" : " WHERE " + condition;
        };
    }

    /**
     * Renders the GROUP BY clause.
     *
     * @return the renderer
     */
    Renderer getGroupByClause() {
        return () -> groupBys.isEmpty() ? "" : " GROUP BY " + String.join(", ", groupBys);
    }

    /**
     * Renders the ORDER BY clause.
     *
     * @return the renderer
     */
    Renderer getOrderByClause() {
        // Terms render in the order added.
        return () -> orderBys.isEmpty()
                ? ""
                : " ORDER BY " + orderBys.stream().map(OrderByFactory.OrderBy::toSQL).collect(Collectors.joining(", "));
    }
}
