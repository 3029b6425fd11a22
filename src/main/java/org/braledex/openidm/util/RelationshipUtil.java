package org.braledex.openidm.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.PatchOperation;
import org.braledex.openidm.context.OriginResourceContext;
import org.braledex.util.query.QueryFilter;

/**
 * Names and checks for relationships.
 * <p>
 * A relationship value as clients see it (an edge) is an object
 * {@code {"_ref": "managed/role/r1", "_refResourceCollection": "managed/role", "_refResourceId": "r1",
 * "_refResourceRev": "3", "_refProperties": {"_id": ..., "_rev": ..., ...}}}. The repository stores each edge as
 * {@code {"firstResourceCollection", "firstResourceId", "firstPropertyName", "secondResourceCollection",
 * "secondResourceId", "secondPropertyName", "properties"}}, where the first and second endpoints are the two
 * objects the edge joins.
 */
public final class RelationshipUtil {

    /** {@code _id}. */
    public static final JsonPointer FIELD_CONTENT_ID_PTR = new JsonPointer("_id");
    /** {@code _rev}. */
    public static final JsonPointer FIELD_CONTENT_REVISION_PTR = new JsonPointer("_rev");
    /** All fields: {@code *}. */
    public static final JsonPointer ALL_FIELDS_PTR = new JsonPointer("*");
    /** All relationship fields, each expanded with the fields of the object it references: {@code *_ref/*}. */
    public static final JsonPointer EXPAND_RELATIONSHIPS_ALL_PTR = new JsonPointer("*_ref/*");

    /** The referenced object's path: {@code _ref}. */
    public static final JsonPointer REF_PTR = new JsonPointer("_ref");
    /** The referenced object's collection: {@code _refResourceCollection}. */
    public static final JsonPointer REF_RESOURCE_COLLECTION_PTR = new JsonPointer("_refResourceCollection");
    /** The referenced object's id: {@code _refResourceId}. */
    public static final JsonPointer REF_RESOURCE_ID_PTR = new JsonPointer("_refResourceId");
    /** The referenced object's revision: {@code _refResourceRev}. */
    public static final JsonPointer REFERENCE_RESOURCE_REV_PTR = new JsonPointer("_refResourceRev");
    /** The property of the referenced object that points back, for a two-way relationship: {@code _refResourceField}. */
    public static final JsonPointer REFERENCE_RESOURCE_FIELD_PTR = new JsonPointer("_refResourceField");
    /** The edge's own properties, holding its {@code _id} and {@code _rev}: {@code _refProperties}. */
    public static final JsonPointer FIELD_PROPERTIES = new JsonPointer("_refProperties");

    /** The stored edge's first endpoint collection. */
    public static final JsonPointer REPO_FIELD_FIRST_RESOURCE_COLLECTION_PTR = new JsonPointer("firstResourceCollection");
    /** The stored edge's first endpoint id. */
    public static final JsonPointer REPO_FIELD_FIRST_RESOURCE_ID_PTR = new JsonPointer("firstResourceId");
    /** The property of the first endpoint that holds the edge. */
    public static final JsonPointer REPO_FIELD_FIRST_PROPERTY_NAME_PTR = new JsonPointer("firstPropertyName");
    /** The stored edge's second endpoint collection. */
    public static final JsonPointer REPO_FIELD_SECOND_RESOURCE_COLLECTION_PTR =
            new JsonPointer("secondResourceCollection");
    /** The stored edge's second endpoint id. */
    public static final JsonPointer REPO_FIELD_SECOND_RESOURCE_ID_PTR = new JsonPointer("secondResourceId");
    /** The property of the second endpoint that holds the edge; null for a one-way relationship. */
    public static final JsonPointer REPO_FIELD_SECOND_PROPERTY_NAME_PTR = new JsonPointer("secondPropertyName");
    /** The stored edge's own properties. */
    public static final JsonPointer REPO_FIELD_PROPERTIES_PTR = new JsonPointer("properties");

    /** The fields of an edge as clients see it, held in the relationship store. */
    public static final Collection<JsonPointer> EDGE_FIELDS = Collections.unmodifiableSet(new LinkedHashSet<>(
            Arrays.asList(REF_PTR, REF_RESOURCE_COLLECTION_PTR, REF_RESOURCE_ID_PTR, FIELD_PROPERTIES)));

    /** The fields of an edge as the repository stores it. */
    public static final Collection<JsonPointer> EDGE_FIELDS_REPO = Collections.unmodifiableSet(new LinkedHashSet<>(
            Arrays.asList(REPO_FIELD_FIRST_RESOURCE_COLLECTION_PTR, REPO_FIELD_FIRST_RESOURCE_ID_PTR,
                    REPO_FIELD_FIRST_PROPERTY_NAME_PTR, REPO_FIELD_SECOND_RESOURCE_COLLECTION_PTR,
                    REPO_FIELD_SECOND_RESOURCE_ID_PTR, REPO_FIELD_SECOND_PROPERTY_NAME_PTR,
                    REPO_FIELD_PROPERTIES_PTR)));

    /** The names of all the reference fields an edge may carry. */
    public static final Collection<String> EDGE_REF_FIELDS = Collections.unmodifiableSet(new LinkedHashSet<>(
            Arrays.asList("_ref", "_refResourceCollection", "_refResourceId", "_refResourceRev", "_refResourceField",
                    "_refProperties")));

    private RelationshipUtil() {
    }

    /**
     * The columns of a stored edge, seen from one of its endpoints (the origin) towards the other (the vertex).
     */
    public enum RepoEdgeJoinColumns {
        /** The origin is the edge's first endpoint. */
        ORIGIN_FIRST(REPO_FIELD_FIRST_RESOURCE_ID_PTR, REPO_FIELD_FIRST_RESOURCE_COLLECTION_PTR,
                REPO_FIELD_FIRST_PROPERTY_NAME_PTR, REPO_FIELD_SECOND_RESOURCE_ID_PTR,
                REPO_FIELD_SECOND_RESOURCE_COLLECTION_PTR, REPO_FIELD_SECOND_PROPERTY_NAME_PTR),
        /** The origin is the edge's second endpoint. */
        ORIGIN_SECOND(REPO_FIELD_SECOND_RESOURCE_ID_PTR, REPO_FIELD_SECOND_RESOURCE_COLLECTION_PTR,
                REPO_FIELD_SECOND_PROPERTY_NAME_PTR, REPO_FIELD_FIRST_RESOURCE_ID_PTR,
                REPO_FIELD_FIRST_RESOURCE_COLLECTION_PTR, REPO_FIELD_FIRST_PROPERTY_NAME_PTR);

        /** The origin's id. */
        public final JsonPointer originId;
        /** The origin's collection. */
        public final JsonPointer originCollection;
        /** The origin's property holding the edge. */
        public final JsonPointer propertyName;
        /** The other endpoint's id. */
        public final JsonPointer vertexId;
        /** The other endpoint's collection. */
        public final JsonPointer vertexCollection;
        /** The other endpoint's property holding the edge. */
        public final JsonPointer vertexPropertyName;

        /**
         * Each constant gives the origin's three columns, then the other endpoint's. ORIGIN_SECOND
         * is ORIGIN_FIRST with the sides swapped, so the same code can read an edge from either
         * end.
         */
        RepoEdgeJoinColumns(JsonPointer originId, JsonPointer originCollection, JsonPointer propertyName,
                JsonPointer vertexId, JsonPointer vertexCollection, JsonPointer vertexPropertyName) {
            this.originId = originId;
            this.originCollection = originCollection;
            this.propertyName = propertyName;
            this.vertexId = vertexId;
            this.vertexCollection = vertexCollection;
            this.vertexPropertyName = vertexPropertyName;
        }
    }

    /**
     * Tells whether the value is one relationship reference: an object with a string {@code _ref}.
     *
     * @param value the value
     * @return whether it is a reference
     */
    public static boolean hasRelationshipReference(JsonValue value) {
        // A _ref that is a number, object or JSON null does not make a reference; the other _ref
        // fields are not required.
        return value != null && value.isMap() && value.get(REF_PTR) != null && value.get(REF_PTR).isString();
    }

    /**
     * Tells whether the value is the value of a relationship array: an array of references.
     *
     * @param value the value
     * @return whether it is an array whose elements all are references
     */
    public static boolean isRelationshipReferencePayload(JsonValue value) {
        // An empty array counts as a payload, since no element fails the check.
        if (value == null || !value.isList()) {
            return false;
        }
        for (JsonValue element : value) {
            if (!hasRelationshipReference(element)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether a patch operation on a relationship array treats it as a list of references: the whole array
     * ({@code /roles}) is set from, added to or removed with an array of references, or one element
     * ({@code /roles/-}, {@code /roles/0}) is set from or added as a reference, or removed. A remove needs no value.
     * Paths into an element, and copy, move and increment operations, are refused.
     *
     * @param operation the patch operation, whose field starts with the relationship array
     * @return whether the operation is allowed
     */
    public static boolean hasLegitimateRelationshipPatchListSemantics(PatchOperation operation) {
        final JsonPointer field = operation.getField();
        final JsonValue value = operation.getValue();
        // A remove may carry JSON null rather than no value at all.
        final boolean noValue = value == null || value.isNull();
        // Copy, move, increment and any other kind are refused before the path is looked at.
        if (!operation.isAdd() && !operation.isRemove() && !operation.isReplace()) {
            return false;
        }
        // One token is the whole array, such as /roles. A remove that carries an array of
        // references passes as well.
        if (field.size() == 1) {
            return (operation.isRemove() && noValue) || isRelationshipReferencePayload(value);
        }
        // Two tokens with an index or - name one element, such as /roles/0 or /roles/-. A name
        // such as /roles/x is refused.
        if (field.size() == 2 && isArrayIndex(field.leaf())) {
            return (operation.isRemove() && noValue) || hasRelationshipReference(value);
        }
        // Deeper paths such as /roles/0/_ref, and the empty pointer, end here.
        return false;
    }

    /**
     * Tells whether the requested fields ask only for edge fields (such as {@code _ref} or
     * {@code _refProperties/_id}), so that nothing of the referenced object itself is needed.
     *
     * @param fields the requested fields
     * @return false for an empty list, which asks for the default fields
     */
    public static boolean containsOnlyExplicitEdgeFields(List<JsonPointer> fields) {
        // No fields means the default fields, which include the referenced object.
        if (fields == null || fields.isEmpty()) {
            return false;
        }
        for (JsonPointer field : fields) {
            // Only the first token is checked, so _refProperties/_id counts as an edge field. The
            // empty pointer and * ask for more than edge fields and fail.
            if (field.isEmpty() || !EDGE_REF_FIELDS.contains(field.get(0))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether the requested fields hold a wildcard for a whole edge: {@code *} or the empty pointer.
     *
     * @param fields the requested fields
     * @return whether a wildcard is among them
     */
    public static boolean fieldsIncludeEdgeWildcard(List<JsonPointer> fields) {
        if (fields == null) {
            return false;
        }
        for (JsonPointer field : fields) {
            // Only the exact pointer * matches; a longer pointer that starts with * does not.
            if (field.isEmpty() || field.equals(ALL_FIELDS_PTR)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the filter of a query of {@code repo/relationships} that lists the edges of the origin's
     * relationship field. The origin itself travels in the {@link OriginResourceContext}, from which the
     * repository selects the edges; the filter is the one the origin was queried with (all edges when none).
     *
     * @param originResourceContext the origin
     * @return the filter, in the fields of the managed format
     */
    public static QueryFilter<JsonPointer> findRelationshipsForResourceQueryFilter(
            OriginResourceContext originResourceContext) {
        return originResourceContext.getOriginFilter();
    }

    private static boolean isArrayIndex(String token) {
        // - is the JSON Patch append position. \d matches only ASCII digits, so -1 and +1 are
        // refused, while leading zeros such as 01 pass.
        return "-".equals(token) || token.matches("\\d+");
    }
}
