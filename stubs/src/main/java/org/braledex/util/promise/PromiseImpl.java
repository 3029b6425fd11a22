// Stand-in for the maker's library org.braledex.util.promise: only the members this program calls.
package org.braledex.util.promise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.braledex.util.AsyncFunction;
import org.braledex.util.Function;

/**
 * A promise completed by calling {@link #handleResult}, {@link #handleException} or {@link #handleRuntimeException};
 * only the first call counts.
 */
public class PromiseImpl<V, E extends Exception>
        implements Promise<V, E>, ResultHandler<V>, ExceptionHandler<E>, RuntimeExceptionHandler {

    private enum State { PENDING, RESULT, EXCEPTION, RUNTIME_EXCEPTION, CANCELLED }

    /** What to do with one outcome of this promise, completing the next promise of the chain. */
    @FunctionalInterface
    private interface Step<T, VOUT, EOUT extends Exception> {
        void run(T input, PromiseImpl<VOUT, EOUT> next);
    }

    private volatile State state = State.PENDING;
    private V result;
    private E exception;
    private RuntimeException runtimeException;
    private List<Runnable> listeners = new ArrayList<>();

    public PromiseImpl() {
    }

    @Override
    public final void handleResult(V result) {
        complete(State.RESULT, result, null, null);
    }

    @Override
    public final void handleException(E exception) {
        complete(State.EXCEPTION, null, exception, null);
    }

    @Override
    public final void handleRuntimeException(RuntimeException exception) {
        complete(State.RUNTIME_EXCEPTION, null, null, exception);
    }

    /** Completes this promise with the outcome of another promise. */
    @SuppressWarnings("unchecked")
    final void follow(Promise<? extends V, ? extends Exception> other) {
        if (other == null) {
            handleResult(null);
            return;
        }
        other.thenOnResult(this::handleResult)
                .thenOnException(e -> handleException((E) e))
                .thenOnRuntimeException(this::handleRuntimeException);
    }

    private boolean complete(State newState, V result, E exception, RuntimeException runtimeException) {
        List<Runnable> toRun;
        synchronized (this) {
            if (state != State.PENDING) {
                return false;
            }
            this.result = result;
            this.exception = exception;
            this.runtimeException = runtimeException;
            this.state = newState;
            toRun = listeners;
            listeners = null;
            notifyAll();
        }
        for (Runnable listener : toRun) {
            listener.run();
        }
        return true;
    }

    private void onComplete(Runnable listener) {
        synchronized (this) {
            if (state == State.PENDING) {
                listeners.add(listener);
                return;
            }
        }
        listener.run();
    }

    // Future

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return complete(State.CANCELLED, null, null, new CancellationException("Promise cancelled"));
    }

    @Override
    public boolean isCancelled() {
        return state == State.CANCELLED;
    }

    @Override
    public boolean isDone() {
        return state != State.PENDING;
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        await();
        return outcomeForFuture();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        await(timeout, unit);
        return outcomeForFuture();
    }

    private V outcomeForFuture() throws ExecutionException {
        switch (state) {
        case RESULT:
            return result;
        case EXCEPTION:
            throw new ExecutionException(exception);
        case CANCELLED:
            throw (CancellationException) runtimeException;
        default:
            throw new ExecutionException(runtimeException);
        }
    }

    private V outcome() throws E {
        switch (state) {
        case RESULT:
            return result;
        case EXCEPTION:
            throw exception;
        default:
            throw runtimeException;
        }
    }

    private synchronized void await() throws InterruptedException {
        while (state == State.PENDING) {
            wait();
        }
    }

    private synchronized void await(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (state == State.PENDING) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                throw new TimeoutException();
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
    }

    @Override
    public V getOrThrow() throws InterruptedException, E {
        await();
        return outcome();
    }

    @Override
    public V getOrThrowIfInterrupted() throws E {
        try {
            await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for a promise", e);
        }
        return outcome();
    }

    // Listeners which do not change the outcome

    @Override
    public Promise<V, E> thenOnResult(ResultHandler<? super V> onResult) {
        onComplete(() -> {
            if (state == State.RESULT) {
                runQuietly(() -> onResult.handleResult(result));
            }
        });
        return this;
    }

    @Override
    public Promise<V, E> thenOnException(ExceptionHandler<? super E> onException) {
        onComplete(() -> {
            if (state == State.EXCEPTION) {
                runQuietly(() -> onException.handleException(exception));
            }
        });
        return this;
    }

    @Override
    public Promise<V, E> thenOnRuntimeException(RuntimeExceptionHandler onRuntimeException) {
        onComplete(() -> {
            if (state == State.RUNTIME_EXCEPTION || state == State.CANCELLED) {
                runQuietly(() -> onRuntimeException.handleRuntimeException(runtimeException));
            }
        });
        return this;
    }

    @Override
    public Promise<V, E> thenOnResultOrException(ResultHandler<? super V> onResult,
            ExceptionHandler<? super E> onException) {
        return thenOnResult(onResult).thenOnException(onException);
    }

    @Override
    public Promise<V, E> thenOnResultOrException(Runnable onResultOrException) {
        onComplete(() -> {
            if (state == State.RESULT || state == State.EXCEPTION) {
                runQuietly(onResultOrException);
            }
        });
        return this;
    }

    private static void runQuietly(Runnable runnable) {
        try {
            runnable.run();
        } catch (RuntimeException ignored) {
            // a listener cannot change the outcome of the promise
        }
    }

    // Transformations

    @SuppressWarnings("unchecked")
    private <VOUT, EOUT extends Exception> Promise<VOUT, EOUT> chain(Step<? super V, VOUT, EOUT> onResult,
            Step<? super E, VOUT, EOUT> onException, Step<? super RuntimeException, VOUT, EOUT> onRuntimeException) {
        PromiseImpl<VOUT, EOUT> next = new PromiseImpl<>();
        onComplete(() -> {
            switch (state) {
            case RESULT:
                if (onResult != null) {
                    onResult.run(result, next);
                } else {
                    next.handleResult((VOUT) result);
                }
                break;
            case EXCEPTION:
                if (onException != null) {
                    onException.run(exception, next);
                } else {
                    next.handleException((EOUT) exception);
                }
                break;
            default:
                if (onRuntimeException != null) {
                    onRuntimeException.run(runtimeException, next);
                } else {
                    next.handleRuntimeException(runtimeException);
                }
                break;
            }
        });
        return next;
    }

    /** A step which completes the next promise with what the function returns or throws. */
    @SuppressWarnings("unchecked")
    private static <T, VOUT, EOUT extends Exception> Step<T, VOUT, EOUT> sync(
            Function<? super T, ? extends VOUT, ?> function) {
        if (function == null) {
            return null;
        }
        return (input, next) -> {
            VOUT value;
            try {
                value = function.apply(input);
            } catch (RuntimeException e) {
                next.handleRuntimeException(e);
                return;
            } catch (Exception e) {
                next.handleException((EOUT) e);
                return;
            }
            next.handleResult(value);
        };
    }

    /** A step which completes the next promise with the outcome of the promise the function returns. */
    @SuppressWarnings("unchecked")
    private static <T, VOUT, EOUT extends Exception> Step<T, VOUT, EOUT> async(
            AsyncFunction<? super T, ? extends VOUT, ?> function) {
        if (function == null) {
            return null;
        }
        return (input, next) -> {
            Promise<? extends VOUT, ? extends Exception> promise;
            try {
                promise = function.apply(input);
            } catch (RuntimeException e) {
                next.handleRuntimeException(e);
                return;
            } catch (Exception e) {
                next.handleException((EOUT) e);
                return;
            }
            next.follow(promise);
        };
    }

    @Override
    public <VOUT> Promise<VOUT, E> then(Function<? super V, VOUT, ? extends E> onResult) {
        return chain(sync(onResult), null, null);
    }

    @Override
    public <VOUT, EOUT extends Exception> Promise<VOUT, EOUT> then(Function<? super V, VOUT, EOUT> onResult,
            Function<? super E, VOUT, EOUT> onException) {
        return chain(sync(onResult), sync(onException), null);
    }

    @Override
    public Promise<V, E> thenAlways(Runnable always) {
        return this.<V, E>chain((v, next) -> runThen(always, () -> next.handleResult(v), next),
                (e, next) -> runThen(always, () -> next.handleException(e), next),
                (e, next) -> runThen(always, () -> next.handleRuntimeException(e), next));
    }

    /** Runs the callback, then passes on the outcome, unless the callback failed. */
    private static void runThen(Runnable callback, Runnable passOn, PromiseImpl<?, ?> next) {
        try {
            callback.run();
        } catch (RuntimeException e) {
            next.handleRuntimeException(e);
            return;
        }
        passOn.run();
    }

    @Override
    public <VOUT> Promise<VOUT, E> thenAsync(AsyncFunction<? super V, VOUT, ? extends E> onResult) {
        return chain(async(onResult), null, null);
    }

    @Override
    public <VOUT, EOUT extends Exception> Promise<VOUT, EOUT> thenAsync(
            AsyncFunction<? super V, VOUT, EOUT> onResult, AsyncFunction<? super E, VOUT, EOUT> onException) {
        return chain(async(onResult), async(onException), null);
    }

    @Override
    public <EOUT extends Exception> Promise<V, EOUT> thenCatch(Function<? super E, V, EOUT> onException) {
        return chain(null, sync(onException), null);
    }

    @Override
    public <EOUT extends Exception> Promise<V, EOUT> thenCatchAsync(AsyncFunction<? super E, V, EOUT> onException) {
        return chain(null, async(onException), null);
    }

    @Override
    public Promise<V, E> thenCatchRuntimeException(
            Function<? super RuntimeException, V, ? extends E> onRuntimeException) {
        return chain(null, null, sync(onRuntimeException));
    }

    @Override
    public Promise<V, E> thenCatchRuntimeExceptionAsync(
            AsyncFunction<? super RuntimeException, V, ? extends E> onRuntimeException) {
        return chain(null, null, async(onRuntimeException));
    }

    @Override
    public String toString() {
        switch (state) {
        case PENDING:
            return "Promise[pending]";
        case RESULT:
            return "Promise[result=" + result + "]";
        case EXCEPTION:
            return "Promise[exception=" + exception + "]";
        default:
            return "Promise[runtimeException=" + runtimeException + "]";
        }
    }
}
