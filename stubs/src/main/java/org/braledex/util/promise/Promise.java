// Stand-in for the maker's library org.braledex.util.promise: only the members this program calls.
package org.braledex.util.promise;

import java.util.concurrent.Future;

import org.braledex.util.AsyncFunction;
import org.braledex.util.Function;

/**
 * The result of an asynchronous task: either a value of type {@code V} or an exception of type {@code E}. An
 * unchecked exception thrown by a callback travels down the chain as well, and is rethrown by the {@code get}
 * methods. Callbacks run in the thread that completes the promise, or at once when it is already complete.
 *
 * @param <V> the type of the result
 * @param <E> the type of the exception
 */
public interface Promise<V, E extends Exception> extends Future<V> {

    /** Waits for completion; returns the result or throws the exception (a runtime exception as it is). */
    V getOrThrow() throws InterruptedException, E;

    /**
     * Like {@link #getOrThrow()}; when the waiting thread is interrupted, its interrupt flag is restored and an
     * {@link IllegalStateException} caused by the {@link InterruptedException} is thrown.
     */
    V getOrThrowIfInterrupted() throws E;

    Promise<V, E> thenOnResult(ResultHandler<? super V> onResult);

    Promise<V, E> thenOnException(ExceptionHandler<? super E> onException);

    Promise<V, E> thenOnRuntimeException(RuntimeExceptionHandler onRuntimeException);

    Promise<V, E> thenOnResultOrException(ResultHandler<? super V> onResult, ExceptionHandler<? super E> onException);

    /** Runs the callback once the promise completes with a result or an exception. */
    Promise<V, E> thenOnResultOrException(Runnable onResultOrException);

    /** Transforms the result; the exception is passed on. */
    <VOUT> Promise<VOUT, E> then(Function<? super V, VOUT, ? extends E> onResult);

    /** Transforms the result or the exception. */
    <VOUT, EOUT extends Exception> Promise<VOUT, EOUT> then(Function<? super V, VOUT, EOUT> onResult,
            Function<? super E, VOUT, EOUT> onException);

    /** Runs the callback on completion, whatever the outcome, and gives a promise with the same outcome. */
    Promise<V, E> thenAlways(Runnable always);

    <VOUT> Promise<VOUT, E> thenAsync(AsyncFunction<? super V, VOUT, ? extends E> onResult);

    <VOUT, EOUT extends Exception> Promise<VOUT, EOUT> thenAsync(AsyncFunction<? super V, VOUT, EOUT> onResult,
            AsyncFunction<? super E, VOUT, EOUT> onException);

    /** Turns the exception into a result or another exception; a result is passed on. */
    <EOUT extends Exception> Promise<V, EOUT> thenCatch(Function<? super E, V, EOUT> onException);

    <EOUT extends Exception> Promise<V, EOUT> thenCatchAsync(AsyncFunction<? super E, V, EOUT> onException);

    /** Turns a runtime exception into a result or an exception; results and exceptions are passed on. */
    Promise<V, E> thenCatchRuntimeException(Function<? super RuntimeException, V, ? extends E> onRuntimeException);

    Promise<V, E> thenCatchRuntimeExceptionAsync(
            AsyncFunction<? super RuntimeException, V, ? extends E> onRuntimeException);
}
