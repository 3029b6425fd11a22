// Stand-in for the maker's library org.braledex.monitoring: only the members this program calls.
package org.braledex.monitoring.api.instrument;

/**
 * The time source of meters.
 */
public interface Clock {

    /** The system clock. */
    Clock SYSTEM = new Clock() {
        @Override
        public long monotonicTime() {
            return System.nanoTime();
        }
    };

    /** @return a monotonic time in nanoseconds, only meaningful as a difference */
    long monotonicTime();
}
