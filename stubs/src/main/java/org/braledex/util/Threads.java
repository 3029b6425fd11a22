// Stand-in for the maker's library org.braledex.util: only the members this program calls.
package org.braledex.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Thread helpers. */
public final class Threads {

    private Threads() {
    }

    /**
     * Returns a thread factory which names its threads from {@code nameFormat} (a {@link String#format} pattern given
     * the thread number, starting at 0) and sets their daemon flag.
     *
     * @param delegate the factory creating the threads, or null for the default factory
     */
    public static ThreadFactory newThreadFactory(ThreadFactory delegate, String nameFormat, boolean isDaemon) {
        final ThreadFactory factory = delegate != null ? delegate : Executors.defaultThreadFactory();
        final AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = factory.newThread(runnable);
            if (nameFormat != null) {
                thread.setName(String.format(nameFormat, count.getAndIncrement()));
            }
            thread.setDaemon(isDaemon);
            return thread;
        };
    }
}
