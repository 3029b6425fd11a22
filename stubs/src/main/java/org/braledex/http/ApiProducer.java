// Stand-in for the maker's library org.braledex.http: only the members this program calls.
package org.braledex.http;

/**
 * Produces API descriptors of type {@code D}; handed to describable handlers when their descriptor is asked for.
 *
 * @param <D> the descriptor type
 */
public interface ApiProducer<D> {
}
