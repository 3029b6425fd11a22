package org.braledex.openidm.repo.jdbc.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.SortKey;
import org.braledex.openidm.repo.util.BindType;
import org.braledex.openidm.repo.util.Clause;
import org.braledex.openidm.repo.util.Clauses;

/**
 * Keyset paging by paged results cookie: restricts a select to the rows at or after, in sort order, the sort key
 * values of the cookie (those of the first row of the page asked for). The order it follows puts NULLs after all
 * values when ascending and before them when descending, which the dialects' ORDER BY terms must match.
 */
class Paginator {

    /** The paginator of the dialects that follow that NULL order. */
    static final Paginator KEYSET = new Paginator();

    /**
     * Adds the condition of the cookie, if there is one.
     *
     * @param builder the select
     * @param orderByFieldTableColumnProvider the column sorted on, for each sort field
     * @param sortKeys the sort keys
     * @param bindPrefix the prefix of the bind names added
     * @param replacementTokens the binds
     * @param pagedResultsCookie the sort key values of the cookie, by sort field; null or empty for none
     */
    void preparePaginationStatements(SQLBuilder builder,
            Function<JsonPointer, String> orderByFieldTableColumnProvider, List<SortKey> sortKeys,
            String bindPrefix, Map<String, Object> replacementTokens, JsonValue pagedResultsCookie) {
        // With no cookie or no sort keys the select is left as is, which gives the first page.
        if (pagedResultsCookie == null || !pagedResultsCookie.isMap() || pagedResultsCookie.size() == 0
                || sortKeys == null || sortKeys.isEmpty()) {
            return;
        }
        final List<Clause> equalities = new ArrayList<>();
        final List<Clause> alternatives = new ArrayList<>();
        // Builds the sort order as an OR of branches: a branch per key requires all earlier keys
        // to be equal and this key to be after. For example, ascending a and b with cookie a=5,
        // b=7 give (a > 5 OR a IS NULL) OR (a = 5 AND (b > 7 OR b IS NULL OR b = 7)).
        for (int i = 0; i < sortKeys.size(); i++) {
            final SortKey sortKey = sortKeys.get(i);
            final String column = orderByFieldTableColumnProvider.apply(sortKey.getField());
            final Object value = pagedResultsCookie.get(sortKey.getField().toString()).getObject();
            // Bind names carry the key position so they cannot clash, e.g. "cookie0" and "cookie1"
            // after the prefix.
            final String bindName = bindPrefix + "cookie" + i;
            final String valueToken = bindValue(column, value, bindName, replacementTokens);
            // A NULL cookie value can only be matched with IS NULL, since "= NULL" matches no row.
            final Clause equality = value == null
                    ? Clauses.clause(column + " IS NULL")
                    : Clauses.clause(column + " = " + valueToken);
            final Clause after = after(column, value, valueToken, sortKey.isAscendingOrder());
            final boolean last = i == sortKeys.size() - 1;
            // The row of the cookie itself starts the page, so the last key also matches on equality.
            final Clause step = last ? (after == null ? equality : after.or(equality)) : after;
            // The step is null only for an ascending key with a NULL value that is not the last
            // key: nothing comes after NULL there, so that branch is left out.
            if (step != null) {
                final List<Clause> terms = new ArrayList<>(equalities);
                terms.add(step);
                alternatives.add(Clauses.and(terms));
            }
            // The equality is added after the step, so only later keys require this key to be
            // equal.
            equalities.add(equality);
        }
        // The last key always yields a step, at least its equality, so the OR is never empty here.
        builder.andWhere(Clauses.or(alternatives));
    }

    /**
     * The condition that a column's value comes after the cookie's value.
     */
    private static Clause after(String column, Object value, String valueToken, boolean ascending) {
        // Returns null only for an ascending key with a NULL cookie value.
        if (ascending) {
            // Ascending, NULLs come last: after a value come greater values and NULLs; nothing comes after NULL
            // but other NULLs.
            return value == null ? null : Clauses.clause(column + " > " + valueToken).or(column + " IS NULL");
        }
        // Descending, NULLs come first: after a value come smaller values; after NULL come all values.
        return value == null ? Clauses.clause(column + " IS NOT NULL") : Clauses.clause(column + " < " + valueToken);
    }

    /**
     * Binds the cookie's value and returns its token. Property values are text, so they are compared as text.
     */
    private static String bindValue(String column, Object value, String bindName,
            Map<String, Object> replacementTokens) {
        // A NULL value is not bound; the callers test it with IS NULL or IS NOT NULL instead.
        if (value == null) {
            return null;
        }
        // For example, the number 42 is bound as the text "42".
        if (column.endsWith(".propvalue")) {
            replacementTokens.put(bindName, String.valueOf(value));
            return BindType.STRING.toToken(bindName);
        }
        replacementTokens.put(bindName, value);
        // Only Booleans get the BOOL token; every other value, numbers included, gets the STRING
        // token.
        return (value instanceof Boolean ? BindType.BOOL : BindType.STRING).toToken(bindName);
    }
}
