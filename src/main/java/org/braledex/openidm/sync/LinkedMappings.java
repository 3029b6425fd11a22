/*
 * Holds one group of mappings linked for correlation: a managed source mapping, a system source
 * mapping and a list of non-account object mappings, as one value whose equality ignores the list
 * order.
 */
package org.braledex.openidm.sync;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Container for mappings group that should be linked for correlations.
 */
public class LinkedMappings {

    /**
     * Package-private and final, read directly by code in the package; the list is stored as
     * given, without copying.
     */
    final ObjectMapping managedSourceMapping;
    final ObjectMapping systemSourceMapping;
    final List<ObjectMapping> nonAccountObjectMappings;

    LinkedMappings(ObjectMapping managedSourceMapping, ObjectMapping systemSourceMapping,
                   List<ObjectMapping> nonAccountObjectMappings) {
        this.managedSourceMapping = managedSourceMapping;
        this.systemSourceMapping = systemSourceMapping;
        this.nonAccountObjectMappings = nonAccountObjectMappings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LinkedMappings that = (LinkedMappings) o;
        /* Sort sub-assignments: The order of sub-assignment mappings does not matter for equals. */
        List<ObjectMapping> thisNonAccountMappings = new ArrayList<>(this.nonAccountObjectMappings);
        // Copies are sorted so the stored lists keep their order; sorting both by hashCode lets
        // [a, b] and [b, a] compare equal.
        List<ObjectMapping> thatNonAccountMappings = new ArrayList<>(that.nonAccountObjectMappings);
        thisNonAccountMappings.sort(Comparator.comparingInt(Object::hashCode));
        thatNonAccountMappings.sort(Comparator.comparingInt(Object::hashCode));
        return Objects.equals(systemSourceMapping, that.systemSourceMapping) &&
                Objects.equals(managedSourceMapping, that.managedSourceMapping) &&
                Objects.equals(thisNonAccountMappings, thatNonAccountMappings);
    }

    /**
     * Builds a HashSet of the list so the order does not change the hash; lists equal under equals
     * hold the same elements, so they give equal sets and equal hashes.
     */
    @Override
    public int hashCode() {
        // order-independent, consistent with equals
        return Objects.hash(systemSourceMapping, managedSourceMapping, new HashSet<>(nonAccountObjectMappings));
    }

    @Override
    public String toString() {
        // Shows only mapping names, with the non-account mapping names joined by semicolons.
        return "LinkedMappings{" +
                "managedSourceMappingName=" + managedSourceMapping.getName() +
                ", systemSourceMappingName=" + systemSourceMapping.getName() +
                ", nonAccountObjectMappingsNames=" + nonAccountObjectMappings.stream().map(ObjectMapping::getName).collect(Collectors.joining(";")) +
                '}';
    }
}
