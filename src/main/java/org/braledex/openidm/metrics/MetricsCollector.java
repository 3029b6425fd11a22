package org.braledex.openidm.metrics;

import org.braledex.util.Action;

/**
 * Collects the server's metrics: timers for pieces of work and counters for events. Each metric is identified by a
 * {@link Name}.
 */
public interface MetricsCollector {

    /**
     * Returns the timer registered under the name, creating it if needed. The caller starts and closes it.
     *
     * @param name the metric name
     * @return a timer, not started
     */
    Timer getTimer(Name name);

    /**
     * Counts one occurrence of the event.
     *
     * @param name the metric name
     */
    void record(Name name);

    /**
     * Runs the action and times it. An exception thrown by the action is rethrown unchanged (checked ones too,
     * although this method does not declare them), after the time was recorded.
     *
     * @param name the metric name
     * @param action the work to time
     */
    void time(Name name, Action action);

    /**
     * Calls the supplier and times it. When the result is a {@code Promise}, the time runs until the promise
     * completes, and the promise is returned as it is.
     *
     * @param name the metric name
     * @param supplier the work to time
     * @param <T> the type of the result
     * @return the supplier's result
     */
    <T> T time(Name name, java.util.function.Supplier<T> supplier);

    /**
     * Calls the supplier and times it; the supplier may throw a checked exception, which is passed on. When the
     * result is a {@code Promise}, the time runs until the promise completes, and the promise is returned as it is.
     *
     * @param name the metric name
     * @param supplier the work to time
     * @param <T> the type of the result
     * @param <E> the type of exception the supplier throws
     * @return the supplier's result
     * @throws E when the supplier throws it
     */
    <T, E extends Exception> T time(Name name, TimedSupplier<T, E> supplier) throws E;

    /**
     * The work timed by {@link #time(Name, TimedSupplier)}: it returns a value and may throw {@code E}. It is also a
     * {@link java.util.function.Supplier} and an {@link Action}, which makes the compiler prefer that method for a
     * lambda or method reference that fits several of the {@code time} methods.
     *
     * @param <T> the type of the result
     * @param <E> the type of exception thrown
     */
    @FunctionalInterface
    interface TimedSupplier<T, E extends Exception> extends java.util.function.Supplier<T>, Action {

        /**
         * Does the work.
         *
         * @return the result
         * @throws E when the work fails
         */
        T call() throws E;

        /** Calls {@link #call()}, passing on any exception unchanged. */
        @Override
        default T get() {
            // The exception is rethrown as the same object, so a checked E reaches the caller of
            // get() unwrapped.
            try {
                return call();
            } catch (Exception e) {
                throw MetricsCollector.<RuntimeException>sneakyThrow(e);
            }
        }

        /** Calls {@link #call()} and drops the result. */
        @Override
        default void run() throws Exception {
            // run() declares Exception, so whatever call() throws passes through.
            call();
        }
    }

    /**
     * Throws the exception as it is, without declaring it.
     *
     * @param e the exception
     * @param <X> inferred as an unchecked type, so that callers need not declare it
     * @return never returns; callers write {@code throw sneakyThrow(e)} to end the statement
     * @throws X always
     */
    @SuppressWarnings("unchecked")
    private static <X extends Throwable> RuntimeException sneakyThrow(Throwable e) throws X {
        // The cast is unchecked and erased at run time, so the original throwable is thrown. The
        // method never returns normally.
        throw (X) e;
    }
}
