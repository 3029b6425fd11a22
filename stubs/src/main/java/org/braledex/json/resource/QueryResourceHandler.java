// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

/** Receives the results of a query one by one. */
@FunctionalInterface
public interface QueryResourceHandler {

    /**
     * Receives one result.
     *
     * @param resource the result
     * @return {@code true} to go on, {@code false} to stop the query
     */
    boolean handleResource(ResourceResponse resource);
}
