// Stand-in for the maker's library org.braledex.util: only the members this program calls.
package org.braledex.util;

import org.braledex.util.promise.Promise;

/**
 * A function which computes its result asynchronously, returning a promise.
 *
 * @param <VIN> the type of the argument
 * @param <VOUT> the type of the promised result
 * @param <E> the type of exception thrown or promised
 */
@FunctionalInterface
public interface AsyncFunction<VIN, VOUT, E extends Exception> {

    Promise<VOUT, E> apply(VIN value) throws E;
}
