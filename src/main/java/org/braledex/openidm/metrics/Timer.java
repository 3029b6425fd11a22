package org.braledex.openidm.metrics;

/**
 * Measures one interval at a time: {@link #start()} begins it and {@link #close()} records it, so a timer fits a
 * try-with-resources block.
 */
public interface Timer extends AutoCloseable {

    /**
     * Starts measuring.
     *
     * @return this timer
     */
    Timer start();

    /**
     * Stops measuring and records the interval since {@link #start()}; does nothing if the timer was not started.
     */
    @Override
    void close();

    /**
     * Does nothing; lets a try-with-resources block use its timer variable so that the compiler does not warn about
     * an unused resource.
     */
    default void silenceCompilerWarnings() {
    }
}
