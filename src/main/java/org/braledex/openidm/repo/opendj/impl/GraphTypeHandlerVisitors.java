package org.braledex.openidm.repo.opendj.impl;

import static org.braledex.openidm.query.QueryFilterTransformerQueryFilterVisitor.onField;

import java.util.Map;

import org.braledex.json.JsonPointer;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.query.QueryFilterTransformerQueryFilterVisitor;
import org.braledex.util.query.QueryFilter;
import org.braledex.util.query.QueryFilterVisitor;

/**
 * The filter rewrites of the graph handlers. A filter on a reference property tests the fields of its values as
 * callers see them ({@code roles/_refResourceId}, {@code roles/_refProperties/since}); these visitors turn them
 * into tests of the values as the directory stores them. The visitors that take a pointer are given the reference
 * property's pointer, such as {@code /roles}.
 */
final class GraphTypeHandlerVisitors {

    private static final String REF_PROPERTIES = "_refProperties";

    /** Legacy values: the referenced object's fields, and the relationship in {@code _refObject}. */
    private static final Map<String, String> LEGACY_EDGE_FIELDS = Map.of("_refResourceId", "_id",
            "_refResourceRev", "_rev");
    /** Spec values: the relationship's fields, and the referenced object in {@code _target}. */
    private static final Map<String, String> SPEC_EDGE_FIELDS = Map.of("_refResourceId", "_target/_id",
            "_refResourceRev", "_target/_rev");

    private GraphTypeHandlerVisitors() {
    }

    /**
     * Rewrites the edge fields of a legacy reference property: {@code _refResourceId} to the value's {@code _id},
     * {@code _refProperties/x} to {@code _refObject/properties/x} ({@code _id} and {@code _rev} to those of
     * {@code _refObject}); other fields are the referenced object's and stay.
     *
     * @return the visitor
     */
    static QueryFilterVisitor<QueryFilter<JsonPointer>, JsonPointer, JsonPointer> edgeQueryFilterVisitor() {
        return edgeFieldRewriter(LEGACY_EDGE_FIELDS, ReferenceUtils.REFERENCE_OBJ_PTR);
    }

    /**
     * Rewrites the edge fields of a spec reference property: {@code _refResourceId} to {@code _target/_id},
     * {@code _refProperties/x} to the value's {@code properties/x} ({@code _id} and {@code _rev} to the value's own);
     * other fields are the referenced object's and stay.
     *
     * @return the visitor
     */
    static QueryFilterVisitor<QueryFilter<JsonPointer>, JsonPointer, JsonPointer> referenceFieldQueryFilterVisitor() {
        // The empty pointer puts the relationship's fields directly on the value.
        return edgeFieldRewriter(SPEC_EDGE_FIELDS, new JsonPointer());
    }

    private static QueryFilterVisitor<QueryFilter<JsonPointer>, JsonPointer, JsonPointer> edgeFieldRewriter(
            Map<String, String> edgeFields, JsonPointer relationshipObject) {
        return new QueryFilterTransformerQueryFilterVisitor<JsonPointer, JsonPointer>() {
            @Override
            protected QueryFilter<JsonPointer> transformFilter(JsonPointer reference, JsonPointer field,
                    QueryFilter<JsonPointer> filter) {
                // Strips the reference's own segments, so that with reference /roles the field
                // /roles/_refProperties/since leaves /_refProperties/since.
                final JsonPointer sub = field.tail(reference.size());
                // A test of the reference property itself names no edge field and passes
                // unchanged.
                if (sub.isEmpty()) {
                    return filter;
                }
                // Only the first segment is matched. For /roles/_refResourceId this gives
                // /roles/_id in the legacy form and /roles/_target/_id in the spec form.
                if (edgeFields.containsKey(sub.get(0))) {
                    return onField(filter, reference.concat(new JsonPointer(edgeFields.get(sub.get(0)))));
                }
                // Other fields, and a bare _refProperties with nothing under it, are the
                // referenced object's and stay as they are.
                if (!REF_PROPERTIES.equals(sub.get(0)) || sub.size() < 2) {
                    return filter;
                }
                final JsonPointer property = sub.tail(1);
                // _id and _rev under _refProperties belong to the relationship itself, so they
                // skip the properties level. /roles/_refProperties/_id goes to /roles/_id in the
                // spec form, while /roles/_refProperties/since goes to /roles/properties/since.
                final boolean own = "_id".equals(property.get(0)) || "_rev".equals(property.get(0));
                return onField(filter, reference.concat(relationshipObject)
                        .concat(own ? property : new JsonPointer("properties").concat(property)));
            }
        };
    }

    /**
     * Turns a test of {@code <reference>/_ref} into a test that the property holds a reference; the collection
     * part of the value is left to {@link #refIdTransformer()} and to the one collection each stored property
     * refers to.
     *
     * @return the visitor
     */
    static QueryFilterVisitor<QueryFilter<JsonPointer>, JsonPointer, JsonPointer> refCollectionTransformer() {
        return new QueryFilterTransformerQueryFilterVisitor<JsonPointer, JsonPointer>() {
            @Override
            protected QueryFilter<JsonPointer> transformFilter(JsonPointer reference, JsonPointer field,
                    QueryFilter<JsonPointer> filter) {
                // The compared value is dropped, so any test on _ref becomes a presence test of
                // the property.
                return QueryFilter.present(reference);
            }
        };
    }

    /**
     * Turns {@code <reference>/_ref eq "managed/role/r1"} into a test of the referenced id, {@code r1}: the value's
     * {@code _id} in the legacy form, its {@code _target/_id} in the spec form.
     *
     * @return the visitor
     */
    static QueryFilterVisitor<QueryFilter<JsonPointer>, JsonPointer, JsonPointer> refIdTransformer() {
        return new QueryFilterTransformerQueryFilterVisitor<JsonPointer, JsonPointer>() {
            @Override
            public QueryFilter<JsonPointer> visitEqualsFilter(JsonPointer reference, JsonPointer field,
                    Object value) {
                // Only the leaf is kept, so "managed/role/r1" gives "r1" and the collection part
                // is not tested.
                final String id = ResourcePath.resourcePath(String.valueOf(value)).leaf();
                // The visitor cannot tell which form is stored, so it tests both id locations.
                return QueryFilter.or(java.util.List.of(QueryFilter.equalTo(reference.child("_id"), id),
                        QueryFilter.equalTo(reference.concat(ReferenceUtils.TARGET_PTR).child("_id"), id)));
            }
        };
    }

    /**
     * Puts the pointer it is given in front of every field.
     *
     * @return the visitor
     */
    static QueryFilterVisitor<QueryFilter<JsonPointer>, JsonPointer, JsonPointer> prefixingQueryFilterVisitor() {
        return new QueryFilterTransformerQueryFilterVisitor<JsonPointer, JsonPointer>() {
            @Override
            protected QueryFilter<JsonPointer> transformFilter(JsonPointer prefix, JsonPointer field,
                    QueryFilter<JsonPointer> filter) {
                // The prefix /roles and the field /_id give /roles/_id.
                return onField(filter, prefix.concat(field));
            }
        };
    }

    /**
     * Drops the first segment of every field.
     *
     * @param <P> the parameter, unused
     * @return the visitor
     */
    static <P> QueryFilterVisitor<QueryFilter<JsonPointer>, P, JsonPointer> trimmingQueryFilterVisitor() {
        return new QueryFilterTransformerQueryFilterVisitor<P, JsonPointer>() {
            @Override
            protected QueryFilter<JsonPointer> transformFilter(JsonPointer field, QueryFilter<JsonPointer> filter) {
                // Drops the first segment, so /roles/_id becomes /_id.
                return onField(filter, field.relativePointer());
            }
        };
    }
}
