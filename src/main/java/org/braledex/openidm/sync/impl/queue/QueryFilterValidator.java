/*
 * Walks a query filter tree and answers true only when every field the filter tests is in the
 * given set. And, or and not recurse into their sub-filters with the same set, each leaf filter
 * checks its one field by set membership, and a boolean literal names no field and passes. The set
 * travels as the visitor parameter, so one instance can check any field set.
 */
package org.braledex.openidm.sync.impl.queue;

import java.util.List;
import java.util.Set;

import org.braledex.json.JsonPointer;
import org.braledex.util.query.QueryFilter;
import org.braledex.util.query.QueryFilterVisitor;

/**
 * Tells whether a query filter names only the fields of the given set: and, or and not hold when all their
 * sub-filters do, a boolean literal always holds.
 */
class QueryFilterValidator implements QueryFilterVisitor<Boolean, Set<JsonPointer>, JsonPointer> {

    /**
     * allMatch stops at the first sub-filter that names an unlisted field, and returns true for an
     * empty list, so an and with no sub-filters passes.
     */
    @Override
    public Boolean visitAndFilter(Set<JsonPointer> fields, List<QueryFilter<JsonPointer>> subFilters) {
        return subFilters.stream().allMatch(subFilter -> subFilter.accept(this, fields));
    }

    @Override
    public Boolean visitBooleanLiteralFilter(Set<JsonPointer> fields, boolean value) {
        return true;
    }

    @Override
    public Boolean visitContainsFilter(Set<JsonPointer> fields, JsonPointer field, Object valueAssertion) {
        return fields.contains(field);
    }

    @Override
    public Boolean visitEqualsFilter(Set<JsonPointer> fields, JsonPointer field, Object valueAssertion) {
        return fields.contains(field);
    }

    @Override
    public Boolean visitExtendedMatchFilter(Set<JsonPointer> fields, JsonPointer field, String operator,
            Object valueAssertion) {
        return fields.contains(field);
    }

    @Override
    public Boolean visitGreaterThanFilter(Set<JsonPointer> fields, JsonPointer field, Object valueAssertion) {
        return fields.contains(field);
    }

    @Override
    public Boolean visitGreaterThanOrEqualToFilter(Set<JsonPointer> fields, JsonPointer field,
            Object valueAssertion) {
        return fields.contains(field);
    }

    @Override
    public Boolean visitLessThanFilter(Set<JsonPointer> fields, JsonPointer field, Object valueAssertion) {
        return fields.contains(field);
    }

    @Override
    public Boolean visitLessThanOrEqualToFilter(Set<JsonPointer> fields, JsonPointer field, Object valueAssertion) {
        return fields.contains(field);
    }

    @Override
    public Boolean visitNotFilter(Set<JsonPointer> fields, QueryFilter<JsonPointer> subFilter) {
        // Negation does not change which fields are named, so a not passes exactly when its
        // sub-filter does.
        return subFilter.accept(this, fields);
    }

    @Override
    public Boolean visitOrFilter(Set<JsonPointer> fields, List<QueryFilter<JsonPointer>> subFilters) {
        // Or is checked like and because the question is whether every named field is allowed, not
        // whether the filter would match: with the set {a}, (a eq 1 or b eq 2) fails because b is
        // not listed.
        return visitAndFilter(fields, subFilters);
    }

    @Override
    public Boolean visitPresentFilter(Set<JsonPointer> fields, JsonPointer field) {
        return fields.contains(field);
    }

    @Override
    public Boolean visitStartsWithFilter(Set<JsonPointer> fields, JsonPointer field, Object valueAssertion) {
        return fields.contains(field);
    }
}
