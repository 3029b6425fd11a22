// Stand-in for the maker's library org.braledex.monitoring: only the members this program calls.
package org.braledex.monitoring.api.instrument;

/**
 * Holds meters, one per name and tags.
 */
public interface MeterRegistry {

    /**
     * Returns the timer of a name and tags, made if it does not exist yet.
     *
     * @param name the name
     * @param hierarchicalName the dotted hierarchical name, or {@code null}
     * @param tags the tags
     * @return the timer
     * @throws IllegalArgumentException if a meter of another kind has this name and tags
     */
    Timer timer(String name, String hierarchicalName, Tags tags);

    /**
     * Returns the counter of a name and tags, made if it does not exist yet.
     *
     * @param name the name
     * @param hierarchicalName the dotted hierarchical name, or {@code null}
     * @param tags the tags
     * @return the counter
     * @throws IllegalArgumentException if a meter of another kind has this name and tags
     */
    Counter counter(String name, String hierarchicalName, Tags tags);
}
