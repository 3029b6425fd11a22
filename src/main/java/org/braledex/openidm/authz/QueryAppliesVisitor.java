/*
 * Walks a query filter tree and answers whether every field it tests is in the given list of
 * allowed attribute names. The and, or and not nodes recurse through accept with the same list.
 * Leaf comparisons check their own field, extended matches always fail, and boolean literals
 * return their own value. One shared instance is handed out because the visitor keeps no state.
 */
package org.braledex.openidm.authz;

import java.util.List;

import org.braledex.json.JsonPointer;
import org.braledex.util.query.QueryFilter;
import org.braledex.util.query.QueryFilterVisitor;

/**
 * A visitor for determining if a query filter only references the allowed attributes.
 */
public final class QueryAppliesVisitor implements QueryFilterVisitor<Boolean, List<String>, JsonPointer> {

    /**
     * The visitor has no fields, so this one instance serves every caller without carrying
     * anything between calls.
     */
    private static final QueryFilterVisitor<Boolean, List<String>, JsonPointer> INSTANCE = new QueryAppliesVisitor();

    /**
     * Returns the a stateless visitor instance.
     *
     * @return A stateless visitor instance.
     */
    public static QueryFilterVisitor<Boolean, List<String>, JsonPointer> queryAppliesVisitor() {
        return INSTANCE;
    }

    private QueryAppliesVisitor() {
        // Nothing to do.
    }

    @Override
    public Boolean visitAndFilter(List<String> allowedAttributes, List<QueryFilter<JsonPointer>> subFilters) {
        for (final QueryFilter<JsonPointer> subFilter : subFilters) {
            // Stops at the first sub-filter that references a disallowed field; an empty
            // sub-filter list yields true.
            if (!subFilter.accept(this, allowedAttributes)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    @Override
    public Boolean visitBooleanLiteralFilter(List<String> allowedAttributes, boolean value) {
        // A literal tests no field, so its own value is the answer, and a literal false inside an
        // and or or rejects the whole filter.
        return value ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    public Boolean visitContainsFilter(List<String> allowedAttributes, JsonPointer field,
            Object valueAssertion) {
        // Fields are compared by the pointer's string form, so the allowed list must hold names in
        // exactly that form; the asserted value plays no part.
        return allowedAttributes.contains(field.toString());
    }

    @Override
    public Boolean visitEqualsFilter(List<String> allowedAttributes, JsonPointer field,
            Object valueAssertion) {
        return allowedAttributes.contains(field.toString());
    }

    @Override
    public Boolean visitExtendedMatchFilter(List<String> allowedAttributes, JsonPointer field,
            String operator, Object valueAssertion) {
        // Extended matches are rejected whatever the field or operator.
        return Boolean.FALSE;
    }

    @Override
    public Boolean visitGreaterThanFilter(List<String> allowedAttributes, JsonPointer field,
            Object valueAssertion) {
        return allowedAttributes.contains(field.toString());
    }

    @Override
    public Boolean visitGreaterThanOrEqualToFilter(List<String> allowedAttributes, JsonPointer field,
            Object valueAssertion) {
        return allowedAttributes.contains(field.toString());
    }

    @Override
    public Boolean visitLessThanFilter(List<String> allowedAttributes, JsonPointer field, Object valueAssertion) {
        return allowedAttributes.contains(field.toString());
    }

    @Override
    public Boolean visitLessThanOrEqualToFilter(List<String> allowedAttributes, JsonPointer field,
            Object valueAssertion) {
        return allowedAttributes.contains(field.toString());
    }

    @Override
    public Boolean visitNotFilter(List<String> allowedAttributes, QueryFilter<JsonPointer> subFilter) {
        // Negation does not change which fields are referenced, so the inner filter's result is
        // passed through unchanged.
        return subFilter.accept(this, allowedAttributes);
    }

    @Override
    public Boolean visitOrFilter(List<String> allowedAttributes, List<QueryFilter<JsonPointer>> subFilters) {
        for (final QueryFilter<JsonPointer> subFilter : subFilters) {
            // Like and, an or is accepted only when every branch references allowed fields, so one
            // disallowed branch rejects the whole filter.
            if (!subFilter.accept(this, allowedAttributes)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    @Override
    public Boolean visitPresentFilter(List<String> allowedAttributes, JsonPointer field) {
        return allowedAttributes.contains(field.toString());
    }

    @Override
    public Boolean visitStartsWithFilter(List<String> allowedAttributes, JsonPointer field,
            Object valueAssertion) {
        return allowedAttributes.contains(field.toString());
    }

}
