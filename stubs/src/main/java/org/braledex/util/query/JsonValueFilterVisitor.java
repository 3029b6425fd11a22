// Stand-in for the maker's library org.braledex.util.query: only the members this program calls.
package org.braledex.util.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;

/**
 * Evaluates a filter against a {@link JsonValue}: each field is a pointer into the value. When the field holds a
 * list, a comparison matches when any element matches. Numbers compare by value, strings case-sensitively and in
 * their natural order, booleans by value ({@code false < true}); values of different kinds never compare.
 * {@code co} and {@code sw} apply to strings. {@code pr} matches a field which exists and is not null. The only
 * extended operator is {@code in}: the value is one of the elements of the assertion (a list, or a string holding a
 * JSON array); other extended operators never match.
 */
public class JsonValueFilterVisitor implements QueryFilterVisitor<Boolean, JsonValue, JsonPointer> {

    private static final JsonValueFilterVisitor INSTANCE = new JsonValueFilterVisitor();

    public static JsonValueFilterVisitor jsonValueFilterVisitor() {
        return INSTANCE;
    }

    private interface Matcher {
        boolean matches(Object value, Object assertion);
    }

    private static List<Object> values(JsonValue p, JsonPointer field) {
        JsonValue value = p == null ? null : p.get(field);
        if (value == null || value.isNull()) {
            return Collections.emptyList();
        }
        if (value.isCollection()) {
            List<Object> values = new ArrayList<>();
            for (JsonValue element : value) {
                if (element.isNotNull()) {
                    values.add(element.getObject());
                }
            }
            return values;
        }
        return Collections.singletonList(value.getObject());
    }

    private static boolean any(JsonValue p, JsonPointer field, Object assertion, Matcher matcher) {
        Object a = assertion instanceof JsonValue ? ((JsonValue) assertion).getObject() : assertion;
        for (Object value : values(p, field)) {
            if (matcher.matches(value, a)) {
                return true;
            }
        }
        return false;
    }

    /** Compares two values of the same kind; null when they do not compare. */
    private static Integer compare(Object value, Object assertion) {
        if (value instanceof Number && assertion instanceof Number) {
            return compareNumbers((Number) value, (Number) assertion);
        }
        if (value instanceof String && assertion instanceof String) {
            return ((String) value).compareTo((String) assertion);
        }
        if (value instanceof Boolean && assertion instanceof Boolean) {
            return ((Boolean) value).compareTo((Boolean) assertion);
        }
        return null;
    }

    private static int compareNumbers(Number a, Number b) {
        try {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return Double.compare(a.doubleValue(), b.doubleValue());
        }
    }

    private static boolean ordered(Object value, Object assertion, int sign, boolean orEqual) {
        Integer c = compare(value, assertion);
        return c != null && (c == 0 ? orEqual : Integer.signum(c) == sign);
    }

    @Override
    public Boolean visitAndFilter(JsonValue p, List<QueryFilter<JsonPointer>> subFilters) {
        for (QueryFilter<JsonPointer> subFilter : subFilters) {
            if (!subFilter.accept(this, p)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Boolean visitOrFilter(JsonValue p, List<QueryFilter<JsonPointer>> subFilters) {
        for (QueryFilter<JsonPointer> subFilter : subFilters) {
            if (subFilter.accept(this, p)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Boolean visitNotFilter(JsonValue p, QueryFilter<JsonPointer> subFilter) {
        return !subFilter.accept(this, p);
    }

    @Override
    public Boolean visitBooleanLiteralFilter(JsonValue p, boolean value) {
        return value;
    }

    @Override
    public Boolean visitEqualsFilter(JsonValue p, JsonPointer field, Object valueAssertion) {
        return any(p, field, valueAssertion, (v, a) -> {
            Integer c = compare(v, a);
            return c != null ? c == 0 : new JsonValue(v).equals(new JsonValue(a));
        });
    }

    @Override
    public Boolean visitContainsFilter(JsonValue p, JsonPointer field, Object valueAssertion) {
        return any(p, field, valueAssertion, (v, a) -> v instanceof String && a != null
                && ((String) v).contains(String.valueOf(a)));
    }

    @Override
    public Boolean visitStartsWithFilter(JsonValue p, JsonPointer field, Object valueAssertion) {
        return any(p, field, valueAssertion, (v, a) -> v instanceof String && a != null
                && ((String) v).startsWith(String.valueOf(a)));
    }

    @Override
    public Boolean visitGreaterThanFilter(JsonValue p, JsonPointer field, Object valueAssertion) {
        return any(p, field, valueAssertion, (v, a) -> ordered(v, a, 1, false));
    }

    @Override
    public Boolean visitGreaterThanOrEqualToFilter(JsonValue p, JsonPointer field, Object valueAssertion) {
        return any(p, field, valueAssertion, (v, a) -> ordered(v, a, 1, true));
    }

    @Override
    public Boolean visitLessThanFilter(JsonValue p, JsonPointer field, Object valueAssertion) {
        return any(p, field, valueAssertion, (v, a) -> ordered(v, a, -1, false));
    }

    @Override
    public Boolean visitLessThanOrEqualToFilter(JsonValue p, JsonPointer field, Object valueAssertion) {
        return any(p, field, valueAssertion, (v, a) -> ordered(v, a, -1, true));
    }

    @Override
    public Boolean visitPresentFilter(JsonValue p, JsonPointer field) {
        JsonValue value = p == null ? null : p.get(field);
        return value != null && value.isNotNull();
    }

    @Override
    public Boolean visitExtendedMatchFilter(JsonValue p, JsonPointer field, String operator, Object valueAssertion) {
        if (!"in".equals(operator)) {
            return false;
        }
        Collection<?> candidates = inCandidates(valueAssertion);
        return any(p, field, null, (v, a) -> {
            for (Object candidate : candidates) {
                if (visitEqualsFilter(new JsonValue(v), new JsonPointer(), candidate)) {
                    return true;
                }
            }
            return false;
        });
    }

    private static Collection<?> inCandidates(Object assertion) {
        Object a = assertion instanceof JsonValue ? ((JsonValue) assertion).getObject() : assertion;
        if (a instanceof Collection) {
            return (Collection<?>) a;
        }
        if (a instanceof String) {
            try {
                Object parsed = new com.fasterxml.jackson.databind.ObjectMapper().readValue((String) a, Object.class);
                if (parsed instanceof Collection) {
                    return (Collection<?>) parsed;
                }
            } catch (java.io.IOException e) {
                // not a JSON array: compared as a single value
            }
        }
        return Collections.singletonList(a);
    }

    @Override
    public Boolean visitComplexFilter(JsonValue p, JsonPointer field, QueryFilter<JsonPointer> subFilter) {
        JsonValue value = p == null ? null : p.get(field);
        if (value == null || value.isNull()) {
            return false;
        }
        if (value.isCollection()) {
            for (JsonValue element : value) {
                if (subFilter.accept(this, element)) {
                    return true;
                }
            }
            return false;
        }
        return subFilter.accept(this, value);
    }
}
