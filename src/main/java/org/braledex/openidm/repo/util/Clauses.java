package org.braledex.openidm.repo.util;

import java.util.List;
import java.util.Map;

/**
 * Makes {@link Clause}s.
 */
public final class Clauses {

    private Clauses() {
    }

    /**
     * Returns a column reference, {@code alias.column}, or the column alone when there is no alias.
     *
     * @param tableAlias the table alias, or null
     * @param column the column
     * @return the column reference
     */
    public static Clause col(String tableAlias, String column) {
        // An empty alias counts as no alias: col("u", "name") gives "u.name", while col(null,
        // "name") and col("", "name") both give "name".
        return clause(tableAlias == null || tableAlias.isEmpty() ? column : tableAlias + "." + column);
    }

    /**
     * Returns a clause of the SQL text as it is.
     *
     * @param sql the text
     * @return the clause
     */
    public static Clause clause(String sql) {
        // The text goes into the SQL verbatim, with no quoting or escaping. Values belong in bind
        // tokens.
        return new Clause(() -> sql);
    }

    /**
     * Returns the bind token {@code ${name}}.
     *
     * @param name the bind name
     * @return the token
     */
    public static Clause bind(String name) {
        return clause(BindType.STRING.toToken(name));
    }

    /**
     * Returns the typed bind token {@code ${type:name}}; the value, in the binds, is converted when bound.
     *
     * @param type the bind type
     * @param name the bind name
     * @param binds the binds
     * @return the token
     */
    public static Clause bind(BindType type, String name, Map<String, Object> binds) {
        return clause(type.toToken(name));
    }

    /**
     * Returns the conjunction of the conditions; an empty list gives a condition that is always true.
     *
     * @param clauses the conditions
     * @return the conjunction
     */
    public static Clause and(List<Clause> clauses) {
        // "1 = 1" is the neutral element of AND, so an empty conjunction can still be nested
        // inside a larger condition.
        return join(clauses, "AND", "1 = 1");
    }

    /**
     * Returns the disjunction of the conditions; an empty list gives a condition that is always false.
     *
     * @param clauses the conditions
     * @return the disjunction
     */
    public static Clause or(List<Clause> clauses) {
        // "1 <> 1" is the neutral element of OR, so an empty disjunction matches nothing.
        return join(clauses, "OR", "1 <> 1");
    }

    /**
     * Returns the negation of the condition.
     *
     * @param clause the condition
     * @return {@code NOT (condition)}
     */
    public static Clause not(Clause clause) {
        // The parentheses keep NOT over the whole condition even when it holds AND or OR.
        return new Clause(() -> "NOT (" + clause.toSQL() + ")");
    }

    /**
     * Returns {@code column IN (${list:listBindName})}: the bind holds a collection, or its elements joined by
     * commas.
     *
     * @param column the column
     * @param listBindName the bind name of the list
     * @return the condition
     */
    public static Clause in(Clause column, String listBindName) {
        return new Clause(() -> column.toSQL() + " IN (" + BindType.LIST.toToken(listBindName) + ")");
    }

    private static Clause join(List<Clause> clauses, String operator, String whenEmpty) {
        if (clauses.isEmpty()) {
            return clause(whenEmpty);
        }
        // A single condition is returned as it is. Longer lists fold from the left: [a, b, c]
        // gives combine(combine(a, op, b), op, c).
        Clause result = clauses.get(0);
        for (int i = 1; i < clauses.size(); i++) {
            result = Clause.combine(result, operator, clauses.get(i));
        }
        return result;
    }
}
