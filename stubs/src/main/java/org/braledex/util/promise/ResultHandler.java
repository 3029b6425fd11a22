// Stand-in for the maker's library org.braledex.util.promise: only the members this program calls.
package org.braledex.util.promise;

/** Receives the result of a promise. */
@FunctionalInterface
public interface ResultHandler<V> {

    void handleResult(V result);
}
