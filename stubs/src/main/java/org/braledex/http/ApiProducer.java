// Stand-in for the maker's library org.braledex.http: only the members this program calls.
package org.braledex.http;

import java.util.List;

/**
 * Produces API descriptors of type {@code D}; handed to describable handlers when their descriptor is asked for.
 *
 * @param <D> the descriptor type
 */
public interface ApiProducer<D> {

    /**
     * Returns a copy of the descriptor whose paths are all placed below {@code parentPath}.
     *
     * @param descriptor the descriptor
     * @param parentPath the path the descriptor is mounted at
     * @return the relocated descriptor
     */
    D withPath(D descriptor, String parentPath);

    /**
     * Merges several descriptors into one.
     *
     * @param descriptors the descriptors
     * @return the merged descriptor
     */
    D merge(List<D> descriptors);
}
