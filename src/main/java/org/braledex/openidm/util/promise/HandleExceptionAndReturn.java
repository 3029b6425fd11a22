/*
 * Finishes an exception chain whose matched exceptions become results. resultFunction returns a
 * value on a match and empty otherwise, and the methods here choose what happens on a miss: map it
 * to a value, run a handler and fail again, or just fail again.
 */
package org.braledex.openidm.util.promise;

import java.util.Optional;
import java.util.function.Function;

import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.ExceptionHandler;

/**
 * Turns a matched exception into a result; unmatched exceptions are handled by the chosen fallback.
 */
public final class HandleExceptionAndReturn<R, E extends Exception> {
    /**
     * A present value means the exception matched and the actions have already run.
     */
    private final Function<E, Optional<R>> resultFunction;

    HandleExceptionAndReturn(Function<E, Optional<R>> resultFunction) {
        this.resultFunction = resultFunction;
    }

    public AsyncFunction<E, R, RuntimeException> otherwiseRespondWith(Function<E, R> exceptionResultFunction) {
        return orElseReturn(exceptionResultFunction);
    }

    /**
     * Both branches give result promises, so the error type is RuntimeException. For example, a
     * miss with e -> null resolves the promise to null instead of failing.
     */
    public AsyncFunction<E, R, RuntimeException> orElseReturn(Function<E, R> exceptionResultFunction) {
        return exception -> resultFunction.apply(exception)
                                          .map(org.braledex.util.promise.Promises::<R, RuntimeException>newResultPromise)
                                          .orElseGet(() -> org.braledex.util.promise.Promises
                                                  .newResultPromise(exceptionResultFunction.apply(exception)));
    }

    /**
     * Uses a handler that does nothing, so unmatched exceptions pass through unchanged as failed
     * promises.
     */
    public AsyncFunction<E, R, E> orElseRethrow() {
        return orHandleBy(e -> {}).andRethrow();
    }

    /**
     * The handler only observes the exception. The promise still fails with that same instance,
     * and matched exceptions never reach the handler.
     */
    public TerminalExceptionAsyncFunctionProducer<R, E> orHandleBy(ExceptionHandler<E> handler) {
        return new TerminalExceptionAsyncFunctionProducer<>(exception -> resultFunction.apply(exception)
                                                                                       .map(org.braledex.util.promise.Promises::<R, E>newResultPromise)
                                                                                       .orElseGet(() -> {
                                                                                           // This runs only on a miss, before the failed
                                                                                           // promise is built.
                                                                                           handler
                                                                                                   .handleException(
                                                                                                           exception);
                                                                                           return org.braledex.util.promise.Promises
                                                                                                   .newExceptionPromise(
                                                                                                           exception);
                                                                                       }));
    }
}
