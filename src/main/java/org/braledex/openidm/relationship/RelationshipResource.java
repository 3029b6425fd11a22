package org.braledex.openidm.relationship;

import java.util.Objects;

/**
 * One kind of object that a relationship field of a collection refers to, as found in the stored relationships:
 * the referenced collection, the field of the referenced objects that points back (null for a one-way
 * relationship), and on which side of the stored edge the origin is.
 */
public final class RelationshipResource {

    private final String refResourceCollection;
    private final String reverseProperty;
    private final boolean originFirst;

    /**
     * Creates the description.
     *
     * @param refResourceCollection the referenced collection, such as {@code managed/role}
     * @param reverseProperty the field of the referenced objects that points back, or null
     * @param originFirst whether the origin is the first side of the stored edges
     */
    public RelationshipResource(String refResourceCollection, String reverseProperty, boolean originFirst) {
        // The collection is required; the reverse property may be null for a one-way relationship.
        this.refResourceCollection = Objects.requireNonNull(refResourceCollection);
        this.reverseProperty = reverseProperty;
        this.originFirst = originFirst;
    }

    /**
     * Returns the referenced collection.
     *
     * @return the collection
     */
    public String getRefResourceCollection() {
        return refResourceCollection;
    }

    /**
     * Returns the field of the referenced objects that points back.
     *
     * @return the field, or null for a one-way relationship
     */
    public String getReverseProperty() {
        return reverseProperty;
    }

    /**
     * Tells whether the origin is the first side of the stored edges.
     *
     * @return whether the origin is first
     */
    public boolean isOriginFirst() {
        return originFirst;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RelationshipResource)) {
            return false;
        }
        final RelationshipResource that = (RelationshipResource) o;
        // All three fields take part, so one collection referenced from either side of the edge
        // gives two distinct keys in sets and maps.
        return originFirst == that.originFirst && refResourceCollection.equals(that.refResourceCollection)
                && Objects.equals(reverseProperty, that.reverseProperty);
    }

    @Override
    public int hashCode() {
        return Objects.hash(refResourceCollection, reverseProperty, originFirst);
    }
}
