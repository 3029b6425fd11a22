package org.braledex.openidm.repo.util;

import java.util.Map;
import java.util.function.Supplier;

import org.braledex.openidm.repo.jdbc.impl.SQLBuilder;

/**
 * A piece of SQL, usually a condition. Its text is made when {@link #toSQL()} is called, so a clause may refer to
 * a select that is completed later. Conditions combined with {@code and} and {@code or} are parenthesized; an empty
 * clause drops out of a combination.
 */
public class Clause {

    /**
     * The text is made again on every toSQL call and never cached, so it reflects state at that
     * moment, such as a select completed later or the binds' current values.
     */
    private final Supplier<String> sql;

    /**
     * Creates a clause whose text the supplier makes.
     *
     * @param sql the supplier of the text
     */
    protected Clause(Supplier<String> sql) {
        this.sql = sql;
    }

    /**
     * Returns the SQL text.
     *
     * @return the text
     */
    public String toSQL() {
        return sql.get();
    }

    /**
     * Returns this condition AND the other.
     *
     * @param other the other condition
     * @return the combined condition
     */
    public Clause and(Clause other) {
        return combine(this, "AND", other);
    }

    /**
     * Returns this condition AND the other.
     *
     * @param other the other condition's SQL
     * @return the combined condition
     */
    public Clause and(String other) {
        return and(Clauses.clause(other));
    }

    /**
     * Returns this condition OR the other.
     *
     * @param other the other condition
     * @return the combined condition
     */
    public Clause or(Clause other) {
        return combine(this, "OR", other);
    }

    /**
     * Returns this condition OR the other.
     *
     * @param other the other condition's SQL
     * @return the combined condition
     */
    public Clause or(String other) {
        return or(Clauses.clause(other));
    }

    /**
     * Returns {@code this = other}, this being a column reference.
     *
     * @param other the other operand, such as another column
     * @return the condition
     */
    public Clause eq(Clause other) {
        // Neither side is parenthesized, so both should be single operands such as a column or a
        // bind.
        return new Clause(() -> toSQL() + " = " + other.toSQL());
    }

    /**
     * Returns {@code this = ${bindName}}, this being a column reference and the value being the bind's. When the
     * binds hold NULL under that name when the SQL is made, the condition is {@code this IS NULL} instead, since
     * {@code = NULL} matches nothing.
     *
     * @param bindName the bind name
     * @param binds the binds, or null
     * @return the condition
     */
    public Clause eq(String bindName, Map<String, Object> binds) {
        // The binds are checked when the text is made, not when the clause is built. The "IS NULL"
        // form needs both the name present and its value null; for column "c" and binds {name:
        // null} it gives "c IS NULL". Otherwise, and with null binds, it is the equality with the
        // bind's token.
        return new Clause(() -> binds != null && binds.containsKey(bindName) && binds.get(bindName) == null
                ? toSQL() + " IS NULL"
                : toSQL() + " = " + Clauses.bind(bindName).toSQL());
    }

    /**
     * Returns {@code this IN (subquery)}, this being a column reference.
     *
     * @param subQuery the subquery
     * @return the condition
     */
    public Clause in(SQLBuilder subQuery) {
        return new Clause(() -> toSQL() + " IN (" + subQuery.toSQL() + ")");
    }

    /**
     * An empty side drops out, and if both are empty the result is empty. Otherwise each side is
     * parenthesized so nesting keeps its precedence: "a=1" OR "b=2" gives "(a=1) OR (b=2)".
     */
    static Clause combine(Clause left, String operator, Clause right) {
        return new Clause(() -> {
            final String l = left.toSQL();
            final String r = right.toSQL();
            if (l.isEmpty()) {
                return r;
            }
            if (r.isEmpty()) {
                return l;
            }
            return "(" + l + ") " + operator + " (" + r + ")";
        });
    }
}
