/*
 * Finishes an exception chain that swaps matched exceptions for new ones. Either way the returned
 * promise fails: with the supplied exception on a match, or with the original one after the
 * handler runs.
 */
package org.braledex.openidm.util.promise;

import java.util.Optional;
import java.util.function.Function;

import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.ExceptionHandler;

/**
 * Replaces a matched exception with another one; unmatched exceptions are handled and rethrown.
 */
public final class HandleExceptionAndThrow<E extends Exception> {
    private final Function<E, Optional<E>> resultFunction;

    HandleExceptionAndThrow(Function<E, Optional<E>> resultFunction) {
        this.resultFunction = resultFunction;
    }

    public <R> AsyncFunction<E, R, E> orElseRethrow() {
        return this.<R>orHandleBy(e -> {}).andRethrow();
    }

    public <R> TerminalExceptionAsyncFunctionProducer<R, E> orHandleBy(ExceptionHandler<E> handler) {
        // Because or always puts a value in the Optional, orElseThrow never throws here. The
        // handler runs only when resultFunction gave nothing.
        return new TerminalExceptionAsyncFunctionProducer<>(exception -> resultFunction
                .apply(exception)
                .or(() -> {
                    handler.handleException(exception);
                    return Optional.of(exception);
                }).map(org.braledex.util.promise.Promises::<R, E>newExceptionPromise)
                .orElseThrow()
        );
    }
}
