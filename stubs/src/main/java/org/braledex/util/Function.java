// Stand-in for the maker's library org.braledex.util: only the members this program calls.
package org.braledex.util;

/**
 * A function which may throw a checked exception of type {@code E}.
 *
 * @param <VIN> the type of the argument
 * @param <VOUT> the type of the result
 * @param <E> the type of exception thrown
 */
@FunctionalInterface
public interface Function<VIN, VOUT, E extends Exception> {

    VOUT apply(VIN value) throws E;

    /** Returns a function which returns its argument. */
    static <V, E extends Exception> Function<V, V, E> identity() {
        return value -> value;
    }
}
