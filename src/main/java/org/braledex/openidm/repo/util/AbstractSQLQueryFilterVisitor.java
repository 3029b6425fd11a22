package org.braledex.openidm.repo.util;

import org.braledex.json.JsonPointer;
import org.braledex.util.query.QueryFilterVisitor;

/**
 * Base of the visitors that turn a query filter into SQL: every comparison becomes one call of
 * {@link #visitValueAssertion} with its SQL operator. {@code contains} and {@code startsWith} become {@code LIKE}
 * with a pattern whose {@code %}, {@code _} and {@code \} are escaped; the extended match operator {@code in} (a
 * JSON array of values) becomes {@link #visitInFilter}.
 *
 * @param <R> the result type
 * @param <P> the parameter type
 */
public abstract class AbstractSQLQueryFilterVisitor<R, P> implements QueryFilterVisitor<R, P, JsonPointer> {

    /** The extended match operator that tests membership in a JSON array. */
    public static final String IN_OPERATOR = "in";

    /**
     * Builds the comparison of a field with a value.
     *
     * @param parameters the parameter
     * @param operand the SQL operator, such as {@code =} or {@code LIKE}
     * @param field the field
     * @param valueAssertion the value
     * @return the result
     */
    public abstract R visitValueAssertion(P parameters, String operand, JsonPointer field, Object valueAssertion);

    /**
     * Builds the test that the field holds one of the values of a JSON array.
     *
     * @param parameters the parameter
     * @param field the field
     * @param jsonArray the values, as a JSON array
     * @return the result
     */
    public abstract R visitInFilter(P parameters, JsonPointer field, String jsonArray);

    @Override
    public R visitEqualsFilter(P parameters, JsonPointer field, Object valueAssertion) {
        return visitValueAssertion(parameters, "=", field, valueAssertion);
    }

    @Override
    public R visitContainsFilter(P parameters, JsonPointer field, Object valueAssertion) {
        // The value is escaped before the wildcards are added, so a literal "50%" matches only the
        // text "50%". The pattern is then "%50\%%".
        return visitValueAssertion(parameters, "LIKE", field, "%" + escapeLike(valueAssertion) + "%");
    }

    @Override
    public R visitStartsWithFilter(P parameters, JsonPointer field, Object valueAssertion) {
        // Only a trailing wildcard, so the match is anchored at the start.
        return visitValueAssertion(parameters, "LIKE", field, escapeLike(valueAssertion) + "%");
    }

    @Override
    public R visitGreaterThanFilter(P parameters, JsonPointer field, Object valueAssertion) {
        return visitValueAssertion(parameters, ">", field, valueAssertion);
    }

    @Override
    public R visitGreaterThanOrEqualToFilter(P parameters, JsonPointer field, Object valueAssertion) {
        return visitValueAssertion(parameters, ">=", field, valueAssertion);
    }

    @Override
    public R visitLessThanFilter(P parameters, JsonPointer field, Object valueAssertion) {
        return visitValueAssertion(parameters, "<", field, valueAssertion);
    }

    @Override
    public R visitLessThanOrEqualToFilter(P parameters, JsonPointer field, Object valueAssertion) {
        return visitValueAssertion(parameters, "<=", field, valueAssertion);
    }

    @Override
    public R visitExtendedMatchFilter(P parameters, JsonPointer field, String operator, Object valueAssertion) {
        // The operator's case does not matter. The value is passed as text, and a null value
        // becomes "null". Any other extended operator throws.
        if (IN_OPERATOR.equalsIgnoreCase(operator)) {
            return visitInFilter(parameters, field, String.valueOf(valueAssertion));
        }
        throw new UnsupportedOperationException("Unsupported extended match operator " + operator);
    }

    private static String escapeLike(Object value) {
        // Backslash is escaped first, so the backslashes added before % and _ are not doubled
        // again. For example, "a_b\c" becomes "a\_b\\c".
        return String.valueOf(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
