// Stand-in for the maker's library org.braledex.util: only the members this program calls.
package org.braledex.util;

/** A supplier which may throw a checked exception of type {@code E}. */
@FunctionalInterface
public interface Supplier<T, E extends Exception> {

    T get() throws E;
}
