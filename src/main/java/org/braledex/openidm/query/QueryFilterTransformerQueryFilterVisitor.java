package org.braledex.openidm.query;

import java.util.ArrayList;
import java.util.List;

import org.braledex.util.query.QueryFilter;
import org.braledex.util.query.QueryFilterVisitor;

/**
 * Rebuilds a query filter: {@code and}, {@code or} and {@code not} are rebuilt from their transformed parts, and each
 * leaf (a test of one field) is handed to {@link #transformFilter(Object, Object, QueryFilter)}, which by default
 * hands it to {@link #transformFilter(Object, QueryFilter)}, which by default keeps it.
 *
 * @param <P> the parameter of the visit
 * @param <F> the type of the filter's fields
 */
public abstract class QueryFilterTransformerQueryFilterVisitor<P, F> implements QueryFilterVisitor<QueryFilter<F>, P, F> {

    /**
     * Transforms a leaf filter.
     *
     * @param field the field the leaf tests
     * @param filter the leaf
     * @return the filter to put in its place
     */
    protected QueryFilter<F> transformFilter(F field, QueryFilter<F> filter) {
        // By default a leaf is kept. The callers pass a newly built leaf, so what comes back is an
        // equal filter, not the object the visit started from.
        return filter;
    }

    /**
     * Transforms a leaf filter, knowing the parameter of the visit.
     *
     * @param p the parameter of the visit
     * @param field the field the leaf tests
     * @param filter the leaf
     * @return the filter to put in its place
     */
    protected QueryFilter<F> transformFilter(P p, F field, QueryFilter<F> filter) {
        // Subclasses that need the visit parameter override this method. Overriding it means the
        // two-argument form is no longer called unless the override calls it.
        return transformFilter(field, filter);
    }

    /**
     * Returns the leaf filter rebuilt on another field, with the same test and value.
     *
     * @param filter a leaf filter
     * @param field the field of the new filter
     * @param <F> the type of the filter's fields
     * @return the new filter
     */
    @SuppressWarnings("unchecked")
    public static <F> QueryFilter<F> onField(QueryFilter<F> filter, F field) {
        // RENAMING is typed with Object, and Java generics do not convert directly, so the cast
        // goes through a wildcard type. The cast holds because RENAMING never reads a field's
        // type: it puts the parameter in as the new field. Given an and, or or not, it would
        // rename every leaf beneath to the same field.
        return filter.accept((QueryFilterVisitor<QueryFilter<F>, F, F>) (QueryFilterVisitor<?, ?, ?>) RENAMING, field);
    }

    /**
     * Builds a new list in the same order as the sub-filters, each one visited with the same
     * parameter.
     */
    private List<QueryFilter<F>> all(P p, List<QueryFilter<F>> subFilters) {
        final List<QueryFilter<F>> transformed = new ArrayList<>();
        for (QueryFilter<F> subFilter : subFilters) {
            transformed.add(subFilter.accept(this, p));
        }
        return transformed;
    }

    @Override
    public QueryFilter<F> visitAndFilter(P p, List<QueryFilter<F>> subFilters) {
        // The and itself never reaches transformFilter. Only its leaves do.
        return QueryFilter.and(all(p, subFilters));
    }

    @Override
    public QueryFilter<F> visitOrFilter(P p, List<QueryFilter<F>> subFilters) {
        return QueryFilter.or(all(p, subFilters));
    }

    @Override
    public QueryFilter<F> visitNotFilter(P p, QueryFilter<F> subFilter) {
        // The not is rebuilt around the transformed sub-filter and is never handed to
        // transformFilter itself.
        return QueryFilter.not(subFilter.accept(this, p));
    }

    @Override
    public QueryFilter<F> visitBooleanLiteralFilter(P p, boolean value) {
        // Boolean literals test no field, so they never reach transformFilter.
        return value ? QueryFilter.alwaysTrue() : QueryFilter.alwaysFalse();
    }

    @Override
    public QueryFilter<F> visitContainsFilter(P p, F field, Object valueAssertion) {
        // Each leaf is rebuilt with the same field and value before it goes to transformFilter.
        // The other leaf visits below follow the same pattern.
        return transformFilter(p, field, QueryFilter.contains(field, valueAssertion));
    }

    @Override
    public QueryFilter<F> visitEqualsFilter(P p, F field, Object valueAssertion) {
        return transformFilter(p, field, QueryFilter.equalTo(field, valueAssertion));
    }

    @Override
    public QueryFilter<F> visitExtendedMatchFilter(P p, F field, String operator, Object valueAssertion) {
        return transformFilter(p, field, QueryFilter.extendedMatch(field, operator, valueAssertion));
    }

    @Override
    public QueryFilter<F> visitGreaterThanFilter(P p, F field, Object valueAssertion) {
        return transformFilter(p, field, QueryFilter.greaterThan(field, valueAssertion));
    }

    @Override
    public QueryFilter<F> visitGreaterThanOrEqualToFilter(P p, F field, Object valueAssertion) {
        return transformFilter(p, field, QueryFilter.greaterThanOrEqualTo(field, valueAssertion));
    }

    @Override
    public QueryFilter<F> visitLessThanFilter(P p, F field, Object valueAssertion) {
        return transformFilter(p, field, QueryFilter.lessThan(field, valueAssertion));
    }

    @Override
    public QueryFilter<F> visitLessThanOrEqualToFilter(P p, F field, Object valueAssertion) {
        return transformFilter(p, field, QueryFilter.lessThanOrEqualTo(field, valueAssertion));
    }

    @Override
    public QueryFilter<F> visitPresentFilter(P p, F field) {
        return transformFilter(p, field, QueryFilter.present(field));
    }

    @Override
    public QueryFilter<F> visitStartsWithFilter(P p, F field, Object valueAssertion) {
        return transformFilter(p, field, QueryFilter.startsWith(field, valueAssertion));
    }

    @Override
    public QueryFilter<F> visitComplexFilter(P p, F field, QueryFilter<F> subFilter) {
        // The complex filter's sub-filter is not visited. It goes to transformFilter whole, inside
        // the rebuilt filter.
        return transformFilter(p, field, QueryFilter.complex(field, subFilter));
    }

    /** Rebuilds each leaf on the field given as the parameter; the composite filters are never given to it. */
    private static final QueryFilterTransformerQueryFilterVisitor<Object, Object> RENAMING =
            new QueryFilterTransformerQueryFilterVisitor<Object, Object>() {
                // Every leaf override here ignores the field argument and builds the same test on
                // the parameter p.
                @Override
                public QueryFilter<Object> visitContainsFilter(Object p, Object field, Object value) {
                    return QueryFilter.contains(p, value);
                }

                @Override
                public QueryFilter<Object> visitEqualsFilter(Object p, Object field, Object value) {
                    return QueryFilter.equalTo(p, value);
                }

                @Override
                public QueryFilter<Object> visitExtendedMatchFilter(Object p, Object field, String operator,
                        Object value) {
                    // The operator is kept. Only the field changes.
                    return QueryFilter.extendedMatch(p, operator, value);
                }

                @Override
                public QueryFilter<Object> visitGreaterThanFilter(Object p, Object field, Object value) {
                    return QueryFilter.greaterThan(p, value);
                }

                @Override
                public QueryFilter<Object> visitGreaterThanOrEqualToFilter(Object p, Object field, Object value) {
                    return QueryFilter.greaterThanOrEqualTo(p, value);
                }

                @Override
                public QueryFilter<Object> visitLessThanFilter(Object p, Object field, Object value) {
                    return QueryFilter.lessThan(p, value);
                }

                @Override
                public QueryFilter<Object> visitLessThanOrEqualToFilter(Object p, Object field, Object value) {
                    return QueryFilter.lessThanOrEqualTo(p, value);
                }

                @Override
                public QueryFilter<Object> visitPresentFilter(Object p, Object field) {
                    return QueryFilter.present(p);
                }

                @Override
                public QueryFilter<Object> visitStartsWithFilter(Object p, Object field, Object value) {
                    return QueryFilter.startsWith(p, value);
                }

                @Override
                public QueryFilter<Object> visitComplexFilter(Object p, Object field, QueryFilter<Object> subFilter) {
                    // Only the outer field is renamed. The sub-filter is kept as it was.
                    return QueryFilter.complex(p, subFilter);
                }
            };
}
