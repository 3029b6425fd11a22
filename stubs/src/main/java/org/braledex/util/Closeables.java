// Stand-in for the maker's library org.braledex.util: only the members this program calls.
package org.braledex.util;

import java.io.Closeable;
import java.util.Arrays;

/** Closes resources, ignoring failures. */
public final class Closeables {

    private Closeables() {
    }

    public static void closeSilently(Closeable... resources) {
        if (resources != null) {
            closeSilently(Arrays.asList(resources));
        }
    }

    public static void closeSilently(Iterable<? extends Closeable> resources) {
        if (resources == null) {
            return;
        }
        for (Closeable resource : resources) {
            if (resource != null) {
                try {
                    resource.close();
                } catch (Exception ignored) {
                    // closed silently
                }
            }
        }
    }

    /** Returns a runnable which closes the resources silently when run. */
    public static Runnable closeSilentlyAsync(Closeable... resources) {
        return () -> closeSilently(resources);
    }
}
