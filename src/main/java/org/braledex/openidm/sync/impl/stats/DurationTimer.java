package org.braledex.openidm.sync.impl.stats;

/**
 * Measures how long one synchronization operation takes, from its creation.
 */
public class DurationTimer {
    private final long start = System.nanoTime();

    /**
     * @return the milliseconds since this timer was made
     */
    public long elapsedMillis() {
        // Integer division truncates, so 1,999,999 ns elapsed reads as 1 ms.
        return (System.nanoTime() - start) / 1_000_000L;
    }
}
