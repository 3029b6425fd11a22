// Stand-in for the maker's library org.braledex.util: only the members this program calls.
package org.braledex.util;

/** A piece of work without result which may throw any exception. */
@FunctionalInterface
public interface Action {

    void run() throws Exception;
}
