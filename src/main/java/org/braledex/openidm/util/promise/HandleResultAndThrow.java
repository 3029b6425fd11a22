/*
 * Finishes a result chain that fails on matched results: a match becomes a failed promise with the
 * supplied exception. Other results go to the handler and then pass through as successful
 * promises.
 */
package org.braledex.openidm.util.promise;

import java.util.Optional;
import java.util.function.Function;

import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.ResultHandler;

/**
 * Turns a matched result into an exception; unmatched results are handled and passed through.
 */
public final class HandleResultAndThrow<R, E extends Exception> {
    private final Function<R, Optional<E>> resultFunction;

    HandleResultAndThrow(Function<R, Optional<E>> resultFunction) {
        this.resultFunction = resultFunction;
    }

    public AsyncFunction<R, R, E> orElseReturnOriginalValue() {
        return orHandleBy(r -> {}).andReturnOriginalValue();
    }

    public TerminalResultAsyncFunctionProducer<R, E> orHandleBy(ResultHandler<R> handler) {
        // The handler is skipped on a match, so it sees only results that will succeed unchanged.
        return new TerminalResultAsyncFunctionProducer<>(result -> resultFunction
                .apply(result)
                .map(org.braledex.util.promise.Promises::<R, E>newExceptionPromise)
                .orElseGet(() -> {
                    handler.handleResult(result);
                    return org.braledex.util.promise.Promises.newResultPromise(result);
                }));
    }
}
