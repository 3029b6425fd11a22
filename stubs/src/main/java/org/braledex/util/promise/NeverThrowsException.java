// Stand-in for the maker's library org.braledex.util.promise: only the members this program calls.
package org.braledex.util.promise;

/** The exception type of promises which never fail with a checked exception. It is never thrown. */
public final class NeverThrowsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private NeverThrowsException() {
    }
}
