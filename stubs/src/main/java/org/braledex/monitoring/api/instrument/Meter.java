// Stand-in for the maker's library org.braledex.monitoring: only the members this program calls.
package org.braledex.monitoring.api.instrument;

/**
 * Something that measures.
 */
public interface Meter {
}
