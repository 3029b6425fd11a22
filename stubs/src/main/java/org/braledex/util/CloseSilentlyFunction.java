// Stand-in for the maker's library org.braledex.util: only the members this program calls.
package org.braledex.util;

import java.io.Closeable;

/** Wraps a function so that its closeable argument is closed silently once the function has run. */
public final class CloseSilentlyFunction {

    private CloseSilentlyFunction() {
    }

    public static <VIN extends Closeable, VOUT, E extends Exception> Function<VIN, VOUT, E> closeSilently(
            Function<VIN, VOUT, E> delegate) {
        return value -> {
            try {
                return delegate.apply(value);
            } finally {
                Closeables.closeSilently(value);
            }
        };
    }
}
