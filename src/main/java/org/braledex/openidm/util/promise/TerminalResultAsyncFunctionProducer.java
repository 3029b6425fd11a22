package org.braledex.openidm.util.promise;

import org.braledex.util.AsyncFunction;

/**
 * Final step of a result chain, yielding the built {@link AsyncFunction}.
 */
public final class TerminalResultAsyncFunctionProducer<R, E extends Exception> {
    private final AsyncFunction<R, R, E> asyncFunction;

    /**
     * Wraps a finished handler so that andReturnOriginalValue names the fallback behaviour.
     */
    TerminalResultAsyncFunctionProducer(AsyncFunction<R, R, E> asyncFunction) {
        this.asyncFunction = asyncFunction;
    }

    /**
     * Returns the same function each time.
     */
    public AsyncFunction<R, R, E> andReturnOriginalValue() {
        return asyncFunction;
    }
}
