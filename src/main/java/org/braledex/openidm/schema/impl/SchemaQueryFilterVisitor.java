/*
 * Decides whether a Schema matches a query filter, so that the schema query endpoint keeps only
 * matching schemas. The and, or and not filters call back into this same visitor for their
 * sub-filters. Each comparison works in one of two ways. If the pointer names the resource
 * collection or the content id, it tests the schema's resource path. Otherwise it hands the
 * schema's JSON to the generic JsonValueFilterVisitor.
 */
package org.braledex.openidm.schema.impl;

import java.util.List;

import org.braledex.json.JsonPointer;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.util.RelationshipUtil;
import org.braledex.util.query.JsonValueFilterVisitor;
import org.braledex.util.query.QueryFilter;
import org.braledex.util.query.QueryFilterVisitor;

final class SchemaQueryFilterVisitor implements QueryFilterVisitor<Boolean, Schema, JsonPointer> {

    /**
     * Pointer to the resource collection, which is treated as a property of the schema.
     */
    static final JsonPointer RESOURCE_COLLECTION_PTR = JsonPointer.ptr("resourceCollection");

    /**
     * One shared instance is enough because no method keeps state between calls; callers get it
     * through schemaVisitor().
     */
    private static final SchemaQueryFilterVisitor schemaVisitor = new SchemaQueryFilterVisitor();

    /**
     * The private constructor keeps the shared instance the only one.
     */
    private SchemaQueryFilterVisitor() {}

    static QueryFilterVisitor<Boolean, Schema, JsonPointer> schemaVisitor() {
        return schemaVisitor;
    }

    @Override
    public Boolean visitAndFilter(Schema schema, List<QueryFilter<JsonPointer>> list) {
        // Stops at the first sub-filter that fails; an empty list yields true, since nothing
        // fails.
        for (QueryFilter<JsonPointer> subFilter : list) {
            if (!subFilter.accept(this, schema)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Boolean visitBooleanLiteralFilter(Schema schema, boolean value) {
        return value;
    }

    @Override
    public Boolean visitContainsFilter(Schema schema, JsonPointer jsonPointer, Object valueAssertion) {
        // Contains filters never match, so a contains term on its own selects no schema.
        return false; // not supported
    }

    @Override
    public Boolean visitEqualsFilter(Schema schema, JsonPointer jsonPointer, Object valueAssertion) {
        // the resource collection and content id are matched against the schema's resource path
        if (jsonPointer.equals(RESOURCE_COLLECTION_PTR) || jsonPointer.equals(RelationshipUtil.FIELD_CONTENT_ID_PTR)) {
            // Only the resource collection and content id pointers are answered from the path. For
            // example, resourceCollection eq "managed/user" matches the schema whose resource path
            // equals the parsed "managed/user", whatever its JSON holds.
            ResourcePath actual = schema.getResourcePath();
            // The assertion must be a String, since any other type fails this cast.
            ResourcePath expected = ResourcePath.resourcePath((String) valueAssertion);
            return actual.equals(expected);
        }
        // Any other pointer is evaluated against the schema's own JSON.
        return JsonValueFilterVisitor.jsonValueFilterVisitor()
                .visitEqualsFilter(schema.asJsonValue(), jsonPointer, valueAssertion);
    }

    @Override
    public Boolean visitExtendedMatchFilter(Schema schema, JsonPointer jsonPointer, String operator,
            Object valueAssertion) {
        // Extended match operators are not supported and never match.
        return false; // not supported
    }

    @Override
    public Boolean visitGreaterThanFilter(Schema schema, JsonPointer jsonPointer, Object valueAssertion) {
        // the resource collection and content id are matched against the schema's resource path
        if (jsonPointer.equals(RESOURCE_COLLECTION_PTR) || jsonPointer.equals(RelationshipUtil.FIELD_CONTENT_ID_PTR)) {
            ResourcePath actual = schema.getResourcePath();
            ResourcePath expected = ResourcePath.resourcePath((String) valueAssertion);
            // Ordering comes from ResourcePath.compareTo, so range filters on the collection
            // compare parsed paths rather than JSON strings.
            return actual.compareTo(expected) > 0;
        }
        return JsonValueFilterVisitor.jsonValueFilterVisitor()
                .visitGreaterThanFilter(schema.asJsonValue(), jsonPointer, valueAssertion);
    }

    @Override
    public Boolean visitGreaterThanOrEqualToFilter(Schema schema, JsonPointer jsonPointer, Object valueAssertion) {
        // the resource collection and content id are matched against the schema's resource path
        if (jsonPointer.equals(RESOURCE_COLLECTION_PTR) || jsonPointer.equals(RelationshipUtil.FIELD_CONTENT_ID_PTR)) {
            ResourcePath actual = schema.getResourcePath();
            ResourcePath expected = ResourcePath.resourcePath((String) valueAssertion);
            return actual.compareTo(expected) >= 0;
        }
        return JsonValueFilterVisitor.jsonValueFilterVisitor()
                .visitGreaterThanOrEqualToFilter(schema.asJsonValue(), jsonPointer, valueAssertion);
    }

    @Override
    public Boolean visitLessThanFilter(Schema schema, JsonPointer jsonPointer, Object valueAssertion) {
        // the resource collection and content id are matched against the schema's resource path
        if (jsonPointer.equals(RESOURCE_COLLECTION_PTR) || jsonPointer.equals(RelationshipUtil.FIELD_CONTENT_ID_PTR)) {
            ResourcePath actual = schema.getResourcePath();
            ResourcePath expected = ResourcePath.resourcePath((String) valueAssertion);
            return actual.compareTo(expected) < 0;
        }
        return JsonValueFilterVisitor.jsonValueFilterVisitor()
                .visitLessThanFilter(schema.asJsonValue(), jsonPointer, valueAssertion);
    }

    @Override
    public Boolean visitLessThanOrEqualToFilter(Schema schema, JsonPointer jsonPointer, Object valueAssertion) {
        // the resource collection and content id are matched against the schema's resource path
        if (jsonPointer.equals(RESOURCE_COLLECTION_PTR) || jsonPointer.equals(RelationshipUtil.FIELD_CONTENT_ID_PTR)) {
            ResourcePath actual = schema.getResourcePath();
            ResourcePath expected = ResourcePath.resourcePath((String) valueAssertion);
            return actual.compareTo(expected) <= 0;
        }
        return JsonValueFilterVisitor.jsonValueFilterVisitor()
                .visitLessThanOrEqualToFilter(schema.asJsonValue(), jsonPointer, valueAssertion);
    }

    @Override
    public Boolean visitNotFilter(Schema schema, QueryFilter<JsonPointer> subFilter) {
        // Negation turns unsupported filters into matches: not(contains ...) is !false, which
        // accepts every schema.
        return !subFilter.accept(this, schema);
    }

    @Override
    public Boolean visitOrFilter(Schema schema, List<QueryFilter<JsonPointer>> list) {
        // Returns on the first sub-filter that holds; an empty list yields false.
        for (QueryFilter<JsonPointer> subFilter : list) {
            if (subFilter.accept(this, schema)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Boolean visitPresentFilter(Schema schema, JsonPointer jsonPointer) {
        // Presence has no resource path case, so a present test on resourceCollection is answered
        // only from the schema's JSON.
        return JsonValueFilterVisitor.jsonValueFilterVisitor()
                .visitPresentFilter(schema.asJsonValue(), jsonPointer);
    }

    @Override
    public Boolean visitStartsWithFilter(Schema schema, JsonPointer jsonPointer, Object valueAssertion) {
        // the resource collection and content id are matched against the schema's resource path
        if (jsonPointer.equals(RESOURCE_COLLECTION_PTR) || jsonPointer.equals(RelationshipUtil.FIELD_CONTENT_ID_PTR)) {
            ResourcePath actual = schema.getResourcePath();
            // The prefix test passes the raw string to the ResourcePath and does not parse it into
            // a path first, as the other comparisons do.
            return actual.startsWith((String) valueAssertion);
        }
        return JsonValueFilterVisitor.jsonValueFilterVisitor()
                .visitStartsWithFilter(schema.asJsonValue(), jsonPointer, valueAssertion);
    }

}
