package org.braledex.openidm.relationship;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.util.RelationshipUtil;

/**
 * The identity of a relationship value, for comparing relationship field states: the object it references and
 * its own properties, without the edge's {@code _id} and {@code _rev}.
 */
public class RelationshipEqualityHash {

    private final String reference;
    private final Object properties;

    public RelationshipEqualityHash(JsonValue relationship) {
        final JsonValue ref = relationship.get(RelationshipUtil.REF_PTR);
        // Both reference forms are normalised through ResourcePath, so {"_ref":"managed/role/r1"}
        // and collection "managed/role" with id "r1" give the same reference.
        if (ref != null && ref.isString()) {
            reference = ResourcePath.valueOf(ref.asString()).toString();
        } else {
            reference = ResourcePath.valueOf(relationship.get("_refResourceCollection").asString())
                    .child(relationship.get("_refResourceId").asString()).toString();
        }
        final Map<String, Object> props = new HashMap<>();
        final JsonValue refProperties = relationship.get(RelationshipUtil.FIELD_PROPERTIES);
        if (refProperties != null && refProperties.isMap()) {
            props.putAll(refProperties.asMap());
        }
        // Dropped so the same link on another edge, or at another revision, compares equal.
        props.remove("_id");
        props.remove("_rev");
        properties = props;
    }

    /**
     * Compares two states of a relationship field, a list or a single value, whatever their order; null and an
     * empty list count as equal.
     *
     * @param first one state, may be null
     * @param second the other, may be null
     * @return whether both hold the same relationships
     */
    public static boolean relationshipFieldStateEqual(JsonValue first, JsonValue second) {
        // Compared as multisets: order is ignored but repeats count, so [a, a, b] differs from [a,
        // b, b].
        return counts(first).equals(counts(second));
    }

    private static Map<RelationshipEqualityHash, Integer> counts(JsonValue state) {
        final Map<RelationshipEqualityHash, Integer> counts = new HashMap<>();
        // A missing or JSON-null state gives an empty count, equal to that of an empty list.
        if (state == null || state.isNull()) {
            return counts;
        }
        if (state.isList()) {
            for (JsonValue relationship : state) {
                counts.merge(new RelationshipEqualityHash(relationship), 1, Integer::sum);
            }
        } else {
            // A single value counts as a list of one, so it equals a one-element list holding the
            // same relationship.
            counts.put(new RelationshipEqualityHash(state), 1);
        }
        return counts;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RelationshipEqualityHash)) {
            return false;
        }
        final RelationshipEqualityHash that = (RelationshipEqualityHash) o;
        return reference.equals(that.reference) && properties.equals(that.properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(reference, properties);
    }
}
