package org.braledex.openidm.util.promise;

import org.braledex.util.AsyncFunction;

/**
 * Final step of an exception chain, yielding the built {@link AsyncFunction}.
 */
public final class TerminalExceptionAsyncFunctionProducer<R, E extends Exception> {
    private final AsyncFunction<E, R, E> asyncFunction;

    /**
     * Wraps a finished handler so that andRethrow names the fallback behaviour.
     */
    TerminalExceptionAsyncFunctionProducer(AsyncFunction<E, R, E> asyncFunction) {
        this.asyncFunction = asyncFunction;
    }

    /**
     * Returns the same function each time.
     */
    public AsyncFunction<E, R, E> andRethrow() {
        return asyncFunction;
    }
}
