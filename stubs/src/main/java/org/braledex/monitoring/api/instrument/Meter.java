// Stand-in for the maker's library org.braledex.monitoring: only the members this program calls.
package org.braledex.monitoring.api.instrument;

/**
 * Something that measures: a name, an optional dotted hierarchical name, and tags.
 */
public interface Meter {

    String getName();

    /** @return the dotted hierarchical name, or {@code null} */
    String getHierarchicalName();

    Tags getTags();
}
