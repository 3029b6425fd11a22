/*
 * Finishes an exception chain whose matched exceptions are replaced by a promise the caller
 * supplies. On a miss, the handler sees the exception and the function returns it as a failed
 * promise.
 */
package org.braledex.openidm.util.promise;

import static org.braledex.util.promise.Promises.newExceptionPromise;

import java.util.Optional;
import java.util.function.Function;

import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.ExceptionHandler;
import org.braledex.util.promise.Promise;

/**
 * Turns a matched exception into a promise; unmatched exceptions are handled and rethrown.
 */
public final class HandleExceptionAndReturnAsync<R, E extends Exception> {
    private final Function<E, Optional<Promise<R, E>>> resultFunction;

    HandleExceptionAndReturnAsync(Function<E, Optional<Promise<R, E>>> resultFunction) {
        this.resultFunction = resultFunction;
    }

    public AsyncFunction<E, R, E> orElseRethrow() {
        return orHandleBy(e -> {}).andRethrow();
    }

    public TerminalExceptionAsyncFunctionProducer<R, E> orHandleBy(ExceptionHandler<E> handler) {
        return new TerminalExceptionAsyncFunctionProducer<>(exception -> resultFunction.apply(exception)
                .orElseGet(() -> {
                    handler.handleException(exception);
                    return newExceptionPromise(exception);
                }));
    }
}
