// Stand-in for the maker's library org.braledex.util.query: only the members this program calls.
package org.braledex.util.query;

import java.util.List;

/**
 * Visits the nodes of a {@link QueryFilter}.
 *
 * @param <R> the type of the result
 * @param <P> the type of the parameter passed along
 * @param <F> the type of the filter's fields
 */
public interface QueryFilterVisitor<R, P, F> {

    R visitAndFilter(P p, List<QueryFilter<F>> subFilters);

    R visitBooleanLiteralFilter(P p, boolean value);

    R visitContainsFilter(P p, F field, Object valueAssertion);

    R visitEqualsFilter(P p, F field, Object valueAssertion);

    R visitExtendedMatchFilter(P p, F field, String operator, Object valueAssertion);

    R visitGreaterThanFilter(P p, F field, Object valueAssertion);

    R visitGreaterThanOrEqualToFilter(P p, F field, Object valueAssertion);

    R visitLessThanFilter(P p, F field, Object valueAssertion);

    R visitLessThanOrEqualToFilter(P p, F field, Object valueAssertion);

    R visitNotFilter(P p, QueryFilter<F> subFilter);

    R visitOrFilter(P p, List<QueryFilter<F>> subFilters);

    R visitPresentFilter(P p, F field);

    R visitStartsWithFilter(P p, F field, Object valueAssertion);

    /**
     * Visits a filter applied to the members of a field ({@code /field[subFilter]}). Visitors which do not
     * override this reject such filters with {@link UnsupportedOperationException}.
     */
    default R visitComplexFilter(P p, F field, QueryFilter<F> subFilter) {
        throw new UnsupportedOperationException("Complex filters are not supported by " + getClass().getName());
    }
}
