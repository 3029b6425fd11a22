// Stand-in for the maker's library org.braledex.util.query: only the members this program calls.
package org.braledex.util.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.braledex.json.JsonValue;

/**
 * An immutable query filter over fields of type {@code F}, made by the static factories and walked with
 * {@link #accept}. Filters are equal when they have the same structure, fields and assertions. The string form is
 * the CREST filter syntax ({@code (/a eq "x" and /b pr)}).
 *
 * @param <F> the type of the fields
 */
public abstract class QueryFilter<F> {

    private QueryFilter() {
    }

    /** Applies the visitor to this filter. */
    public abstract <R, P> R accept(QueryFilterVisitor<R, P, F> visitor, P p);

    // Factories

    @SuppressWarnings("unchecked")
    public static <F> QueryFilter<F> alwaysTrue() {
        return (QueryFilter<F>) BooleanLiteral.TRUE;
    }

    @SuppressWarnings("unchecked")
    public static <F> QueryFilter<F> alwaysFalse() {
        return (QueryFilter<F>) BooleanLiteral.FALSE;
    }

    /** Matches when all sub-filters match (always, when there is none). */
    public static <F> QueryFilter<F> and(Collection<QueryFilter<F>> subFilters) {
        return new Composite<>(true, subFilters);
    }

    @SafeVarargs
    public static <F> QueryFilter<F> and(QueryFilter<F>... subFilters) {
        return and(Arrays.asList(subFilters));
    }

    /** Matches when any sub-filter matches (never, when there is none). */
    public static <F> QueryFilter<F> or(Collection<QueryFilter<F>> subFilters) {
        return new Composite<>(false, subFilters);
    }

    public static <F> QueryFilter<F> not(QueryFilter<F> subFilter) {
        return new Not<>(subFilter);
    }

    public static <F> QueryFilter<F> equalTo(F field, Object valueAssertion) {
        return new Comparison<>(Op.EQ, field, valueAssertion);
    }

    public static <F> QueryFilter<F> contains(F field, Object valueAssertion) {
        return new Comparison<>(Op.CO, field, valueAssertion);
    }

    public static <F> QueryFilter<F> startsWith(F field, Object valueAssertion) {
        return new Comparison<>(Op.SW, field, valueAssertion);
    }

    public static <F> QueryFilter<F> greaterThan(F field, Object valueAssertion) {
        return new Comparison<>(Op.GT, field, valueAssertion);
    }

    public static <F> QueryFilter<F> greaterThanOrEqualTo(F field, Object valueAssertion) {
        return new Comparison<>(Op.GE, field, valueAssertion);
    }

    public static <F> QueryFilter<F> lessThan(F field, Object valueAssertion) {
        return new Comparison<>(Op.LT, field, valueAssertion);
    }

    public static <F> QueryFilter<F> lessThanOrEqualTo(F field, Object valueAssertion) {
        return new Comparison<>(Op.LE, field, valueAssertion);
    }

    /** Matches when the field is present (and not null). */
    public static <F> QueryFilter<F> present(F field) {
        return new Present<>(field);
    }

    /** A comparison with an operator beyond the standard ones. */
    public static <F> QueryFilter<F> extendedMatch(F field, String operator, Object valueAssertion) {
        return new ExtendedMatch<>(field, operator, valueAssertion);
    }

    /** Applies the sub-filter to the value(s) of the field. */
    public static <F> QueryFilter<F> complex(F field, QueryFilter<F> subFilter) {
        return new Complex<>(field, subFilter);
    }

    // String form

    static void appendValue(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else {
            sb.append(new JsonValue(String.valueOf(value)));
        }
    }

    abstract void appendTo(StringBuilder sb);

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendTo(sb);
        return sb.toString();
    }

    // Implementations

    private static final class BooleanLiteral<F> extends QueryFilter<F> {
        static final BooleanLiteral<Object> TRUE = new BooleanLiteral<>(true);
        static final BooleanLiteral<Object> FALSE = new BooleanLiteral<>(false);

        private final boolean value;

        private BooleanLiteral(boolean value) {
            this.value = value;
        }

        @Override
        public <R, P> R accept(QueryFilterVisitor<R, P, F> visitor, P p) {
            return visitor.visitBooleanLiteralFilter(p, value);
        }

        @Override
        void appendTo(StringBuilder sb) {
            sb.append(value);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof BooleanLiteral && ((BooleanLiteral<?>) o).value == value;
        }

        @Override
        public int hashCode() {
            return Boolean.hashCode(value);
        }
    }

    private static final class Composite<F> extends QueryFilter<F> {
        private final boolean isAnd;
        private final List<QueryFilter<F>> subFilters;

        private Composite(boolean isAnd, Collection<QueryFilter<F>> subFilters) {
            this.isAnd = isAnd;
            this.subFilters = Collections.unmodifiableList(new ArrayList<>(subFilters));
        }

        @Override
        public <R, P> R accept(QueryFilterVisitor<R, P, F> visitor, P p) {
            return isAnd ? visitor.visitAndFilter(p, subFilters) : visitor.visitOrFilter(p, subFilters);
        }

        @Override
        void appendTo(StringBuilder sb) {
            if (subFilters.isEmpty()) {
                sb.append(isAnd);
                return;
            }
            sb.append('(');
            for (int i = 0; i < subFilters.size(); i++) {
                if (i > 0) {
                    sb.append(isAnd ? " and " : " or ");
                }
                subFilters.get(i).appendTo(sb);
            }
            sb.append(')');
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Composite && ((Composite<?>) o).isAnd == isAnd
                    && ((Composite<?>) o).subFilters.equals(subFilters);
        }

        @Override
        public int hashCode() {
            return Objects.hash(isAnd, subFilters);
        }
    }

    private static final class Not<F> extends QueryFilter<F> {
        private final QueryFilter<F> subFilter;

        private Not(QueryFilter<F> subFilter) {
            this.subFilter = Objects.requireNonNull(subFilter);
        }

        @Override
        public <R, P> R accept(QueryFilterVisitor<R, P, F> visitor, P p) {
            return visitor.visitNotFilter(p, subFilter);
        }

        @Override
        void appendTo(StringBuilder sb) {
            sb.append("!(");
            subFilter.appendTo(sb);
            sb.append(')');
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Not && ((Not<?>) o).subFilter.equals(subFilter);
        }

        @Override
        public int hashCode() {
            return 31 * subFilter.hashCode() + 7;
        }
    }

    private enum Op {
        EQ("eq"), CO("co"), SW("sw"), GT("gt"), GE("ge"), LT("lt"), LE("le");

        final String name;

        Op(String name) {
            this.name = name;
        }
    }

    private static final class Comparison<F> extends QueryFilter<F> {
        private final Op op;
        private final F field;
        private final Object value;

        private Comparison(Op op, F field, Object value) {
            this.op = op;
            this.field = Objects.requireNonNull(field);
            this.value = value;
        }

        @Override
        public <R, P> R accept(QueryFilterVisitor<R, P, F> visitor, P p) {
            switch (op) {
            case EQ:
                return visitor.visitEqualsFilter(p, field, value);
            case CO:
                return visitor.visitContainsFilter(p, field, value);
            case SW:
                return visitor.visitStartsWithFilter(p, field, value);
            case GT:
                return visitor.visitGreaterThanFilter(p, field, value);
            case GE:
                return visitor.visitGreaterThanOrEqualToFilter(p, field, value);
            case LT:
                return visitor.visitLessThanFilter(p, field, value);
            default:
                return visitor.visitLessThanOrEqualToFilter(p, field, value);
            }
        }

        @Override
        void appendTo(StringBuilder sb) {
            sb.append(field).append(' ').append(op.name).append(' ');
            appendValue(sb, value);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Comparison)) {
                return false;
            }
            Comparison<?> c = (Comparison<?>) o;
            return c.op == op && c.field.equals(field) && Objects.equals(c.value, value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(op, field, value);
        }
    }

    private static final class ExtendedMatch<F> extends QueryFilter<F> {
        private final F field;
        private final String operator;
        private final Object value;

        private ExtendedMatch(F field, String operator, Object value) {
            this.field = Objects.requireNonNull(field);
            this.operator = Objects.requireNonNull(operator);
            this.value = value;
        }

        @Override
        public <R, P> R accept(QueryFilterVisitor<R, P, F> visitor, P p) {
            return visitor.visitExtendedMatchFilter(p, field, operator, value);
        }

        @Override
        void appendTo(StringBuilder sb) {
            sb.append(field).append(' ').append(operator).append(' ');
            appendValue(sb, value);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ExtendedMatch)) {
                return false;
            }
            ExtendedMatch<?> c = (ExtendedMatch<?>) o;
            return c.operator.equals(operator) && c.field.equals(field) && Objects.equals(c.value, value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(operator, field, value);
        }
    }

    private static final class Present<F> extends QueryFilter<F> {
        private final F field;

        private Present(F field) {
            this.field = Objects.requireNonNull(field);
        }

        @Override
        public <R, P> R accept(QueryFilterVisitor<R, P, F> visitor, P p) {
            return visitor.visitPresentFilter(p, field);
        }

        @Override
        void appendTo(StringBuilder sb) {
            sb.append(field).append(" pr");
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Present && ((Present<?>) o).field.equals(field);
        }

        @Override
        public int hashCode() {
            return field.hashCode() * 31 + 3;
        }
    }

    private static final class Complex<F> extends QueryFilter<F> {
        private final F field;
        private final QueryFilter<F> subFilter;

        private Complex(F field, QueryFilter<F> subFilter) {
            this.field = Objects.requireNonNull(field);
            this.subFilter = Objects.requireNonNull(subFilter);
        }

        @Override
        public <R, P> R accept(QueryFilterVisitor<R, P, F> visitor, P p) {
            return visitor.visitComplexFilter(p, field, subFilter);
        }

        @Override
        void appendTo(StringBuilder sb) {
            sb.append(field).append('[');
            subFilter.appendTo(sb);
            sb.append(']');
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Complex && ((Complex<?>) o).field.equals(field)
                    && ((Complex<?>) o).subFilter.equals(subFilter);
        }

        @Override
        public int hashCode() {
            return Objects.hash(field, subFilter) + 11;
        }
    }

}
