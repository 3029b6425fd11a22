// Stand-in for the maker's library org.braledex.util.promise: only the members this program calls.
package org.braledex.util.promise;

/** Receives the exception of a failed promise. */
@FunctionalInterface
public interface ExceptionHandler<E> {

    void handleException(E exception);
}
