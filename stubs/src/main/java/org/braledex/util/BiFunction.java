// Stand-in for the maker's library org.braledex.util: only the members this program calls.
package org.braledex.util;

/** A two-argument function which may throw a checked exception of type {@code E}. */
@FunctionalInterface
public interface BiFunction<T, U, R, E extends Exception> {

    R apply(T t, U u) throws E;
}
