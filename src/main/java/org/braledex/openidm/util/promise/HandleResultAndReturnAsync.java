/*
 * Finishes a result chain that replaces matched results with a supplied promise. That promise may
 * succeed or fail. Unmatched results go to the handler and are then wrapped in a successful
 * promise.
 */
package org.braledex.openidm.util.promise;

import static org.braledex.util.promise.Promises.newResultPromise;

import java.util.Optional;
import java.util.function.Function;

import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.ResultHandler;

/**
 * Replaces a matched result with a promise; unmatched results are handled and passed through.
 */
public final class HandleResultAndReturnAsync<R, E extends Exception> {
    private final Function<R, Optional<Promise<R, E>>> resultFunction;

    HandleResultAndReturnAsync(Function<R, Optional<Promise<R, E>>> resultFunction) {
        this.resultFunction = resultFunction;
    }

    public AsyncFunction<R, R, E> orElseReturnOriginalValue() {
        return orHandleBy(r -> {}).andReturnOriginalValue();
    }

    public TerminalResultAsyncFunctionProducer<R, E> orHandleBy(ResultHandler<R> handler) {
        // On a match the supplied promise is used as is. On a miss or always returns a filled
        // Optional, so orElseThrow does not throw.
        return new TerminalResultAsyncFunctionProducer<>(result -> resultFunction
                .apply(result)
                .or(() -> {
                    handler.handleResult(result);
                    return Optional.of(newResultPromise(result));
                }).orElseThrow()
        );
    }
}
