/*
 * Finishes a result chain that replaces matched results with a supplied value. Unmatched results
 * are shown to the handler and then returned unchanged, so the promise always succeeds.
 */
package org.braledex.openidm.util.promise;

import java.util.Optional;
import java.util.function.Function;

import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.ResultHandler;

/**
 * Replaces a matched result with another one; unmatched results are handled and passed through.
 */
public final class HandleResultAndReturn<R> {
    private final Function<R, Optional<R>> resultFunction;

    HandleResultAndReturn(Function<R, Optional<R>> resultFunction) {
        this.resultFunction = resultFunction;
    }

    public <E extends Exception> AsyncFunction<R, R, E> orElseReturnOriginalValue() {
        return this.<E>orHandleBy(r -> {}).andReturnOriginalValue();
    }

    public <E extends Exception> TerminalResultAsyncFunctionProducer<R, E> orHandleBy(ResultHandler<R> handler) {
        // The handler runs only on a miss. The or fallback always fills the Optional, so
        // orElseThrow cannot throw, and E is only the declared failure type.
        return new TerminalResultAsyncFunctionProducer<>(result -> resultFunction
                .apply(result)
                .or(() -> {
                    handler.handleResult(result);
                    return Optional.of(result);
                }).map(org.braledex.util.promise.Promises::<R, E>newResultPromise)
                .orElseThrow()
        );
    }
}
