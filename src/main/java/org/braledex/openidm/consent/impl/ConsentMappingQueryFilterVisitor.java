/*
 * Compiles a query filter tree into a single Predicate over ObjectMapping, so a consent query can
 * reuse the mapping filter of getMappingsThatRequireConsent. Each visit method builds its
 * predicate either from its subfilters or from one field value, and every leaf operator reads that
 * value through getMappingValue, which knows only the name, displayName, source and target fields.
 * A leaf whose field is unknown or whose value is absent evaluates to false. The visitor holds no
 * state, so one shared instance serves all callers.
 */
package org.braledex.openidm.consent.impl;

import static org.braledex.json.JsonValue.json;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.braledex.json.JsonPointer;
import org.braledex.openidm.sync.ObjectMapping;
import org.braledex.util.query.QueryFilter;
import org.braledex.util.query.QueryFilterVisitor;

/**
 * Query filter visitor that builds a predicate over a mapping's name, display name, source, or target.
 */
final class ConsentMappingQueryFilterVisitor implements
        QueryFilterVisitor<Predicate<ObjectMapping>, Void, JsonPointer> {

    /**
     * Private so that callers go through consentVisitor() and share the single instance.
     */
    private ConsentMappingQueryFilterVisitor() {
    }

    private static final ConsentMappingQueryFilterVisitor consentVisitor = new ConsentMappingQueryFilterVisitor();

    static QueryFilterVisitor<Predicate<ObjectMapping>, Void, JsonPointer> consentVisitor() {
        return consentVisitor;
    }

    @Override
    public Predicate<ObjectMapping> visitAndFilter(Void p, List<QueryFilter<JsonPointer>> subFilters) {
        // Combines the subfilter predicates with AND, starting from an always-true identity, so an
        // empty subfilter list matches every mapping.
        return subFilters.stream()
                .map(f -> f.accept(this, p))
                .reduce(m -> true, Predicate::and);
    }

    @Override
    public Predicate<ObjectMapping> visitBooleanLiteralFilter(Void p, boolean value) {
        return mapping -> value;
    }

    @Override
    public Predicate<ObjectMapping> visitContainsFilter(Void p, JsonPointer field, Object valueAssertion) {
        // The assertion is converted to a string via json(...).asString() before the substring
        // test; a mapping whose field is unknown or null never matches.
        return mapping -> getMappingValue(mapping, field).map(m -> m.contains(json(valueAssertion).asString()))
                .orElse(false);
    }

    @Override
    public Predicate<ObjectMapping> visitEqualsFilter(Void p, JsonPointer field, Object valueAssertion) {
        // Compares the field string with the assertion object itself rather than its string form,
        // so a match needs the assertion to equal the string value.
        return mapping -> getMappingValue(mapping, field).map(m -> m.equals(valueAssertion))
                .orElse(false);
    }

    @Override
    public Predicate<ObjectMapping> visitExtendedMatchFilter(Void p, JsonPointer field, String operator,
            Object valueAssertion) {
        // Extended match operators are not evaluated; such a filter rejects every mapping.
        return m -> false;
    }

    @Override
    public Predicate<ObjectMapping> visitGreaterThanFilter(Void p, JsonPointer field, Object valueAssertion) {
        // Ordering uses String.compareTo, which is lexicographic: "10" sorts below "9", so a
        // greater-than-"9" filter on name rejects a mapping named "10".
        return mapping -> getMappingValue(mapping, field)
                .map(m -> m.compareTo(json(valueAssertion).asString()) > 0)
                .orElse(false);
    }

    @Override
    public Predicate<ObjectMapping> visitGreaterThanOrEqualToFilter(Void p, JsonPointer field, Object valueAssertion) {
        return mapping -> getMappingValue(mapping, field)
                .map(m -> m.compareTo(json(valueAssertion).asString()) >= 0)
                .orElse(false);
    }

    @Override
    public Predicate<ObjectMapping> visitLessThanFilter(Void p, JsonPointer field, Object valueAssertion) {
        return mapping -> getMappingValue(mapping, field)
                .map(m -> m.compareTo(json(valueAssertion).asString()) < 0)
                .orElse(false);
    }

    @Override
    public Predicate<ObjectMapping> visitLessThanOrEqualToFilter(Void p, JsonPointer field, Object valueAssertion) {
        return mapping -> getMappingValue(mapping, field)
                .map(m -> m.compareTo(json(valueAssertion).asString()) <= 0)
                .orElse(false);
    }

    @Override
    public Predicate<ObjectMapping> visitNotFilter(Void p, QueryFilter<JsonPointer> subFilter) {
        // Negation applies after the field lookup, so negating displayName eq "x" matches a
        // mapping whose display name is null, because the inner predicate is false for it.
        return subFilter.accept(this, p).negate();
    }

    @Override
    public Predicate<ObjectMapping> visitOrFilter(Void p, List<QueryFilter<JsonPointer>> subFilters) {
        // OR starts from an always-false identity, so an empty subfilter list matches no mapping.
        return subFilters.stream()
                .map(f -> f.accept(this, p))
                .reduce(m -> false, Predicate::or);
    }

    @Override
    public Predicate<ObjectMapping> visitPresentFilter(Void p, JsonPointer field) {
        // A field counts as present only if its value is non-null and non-empty.
        return mapping -> getMappingValue(mapping, field).map(m -> !m.isEmpty())
                .orElse(false);
    }

    @Override
    public Predicate<ObjectMapping> visitStartsWithFilter(Void p, JsonPointer field, Object valueAssertion) {
        return mapping -> getMappingValue(mapping, field).map(m -> m.startsWith(json(valueAssertion).asString()))
                .orElse(false);
    }

    /**
     * Maps a filter field pointer to a mapping value: name, source and target are wrapped with
     * Optional.of, displayName with Optional.ofNullable, and any other pointer yields an empty
     * Optional so that leaf filters on it evaluate to false.
     */
    private Optional<String> getMappingValue(ObjectMapping mapping, JsonPointer field) {
        if (field.equals(JsonPointer.ptr("name"))) {
            return Optional.of(mapping.getName());
        }
        if (field.equals(JsonPointer.ptr("displayName"))) {
            return Optional.ofNullable(mapping.getDisplayName());
        }
        if (field.equals(JsonPointer.ptr("source"))) {
            return Optional.of(mapping.getSourceObjectSet());
        }
        if (field.equals(JsonPointer.ptr("target"))) {
            return Optional.of(mapping.getTargetObjectSet());
        }
        return Optional.empty();
    }
}
