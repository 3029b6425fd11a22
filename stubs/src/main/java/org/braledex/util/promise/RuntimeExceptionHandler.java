// Stand-in for the maker's library org.braledex.util.promise: only the members this program calls.
package org.braledex.util.promise;

/** Receives the unchecked exception thrown while a promise was being completed. */
@FunctionalInterface
public interface RuntimeExceptionHandler {

    void handleRuntimeException(RuntimeException exception);
}
