// Stand-in for the maker's library org.braledex.util.promise: only the members this program calls.
package org.braledex.util.promise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Factories of promises. */
public final class Promises {

    private Promises() {
    }

    public static <V, E extends Exception> Promise<V, E> newResultPromise(V result) {
        PromiseImpl<V, E> promise = new PromiseImpl<>();
        promise.handleResult(result);
        return promise;
    }

    public static <V, E extends Exception> Promise<V, E> newExceptionPromise(E exception) {
        PromiseImpl<V, E> promise = new PromiseImpl<>();
        promise.handleException(exception);
        return promise;
    }

    public static <E extends Exception> Promise<Void, E> newVoidResultPromise() {
        return newResultPromise(null);
    }

    /**
     * Returns a promise of the results of all the promises, in their order. It fails as soon as one of them fails,
     * with that failure.
     */
    @SuppressWarnings("unchecked")
    public static <V, E extends Exception> Promise<List<V>, E> when(
            List<? extends Promise<? extends V, ? extends E>> promises) {
        final PromiseImpl<List<V>, E> all = new PromiseImpl<>();
        final int size = promises.size();
        if (size == 0) {
            all.handleResult(new ArrayList<>());
            return all;
        }
        final Object[] results = new Object[size];
        final AtomicInteger remaining = new AtomicInteger(size);
        for (int i = 0; i < size; i++) {
            final int index = i;
            promises.get(i)
                    .thenOnResult(result -> {
                        results[index] = result;
                        if (remaining.decrementAndGet() == 0) {
                            List<V> list = new ArrayList<>(size);
                            for (Object o : results) {
                                list.add((V) o);
                            }
                            all.handleResult(list);
                        }
                    })
                    .thenOnException(all::handleException)
                    .thenOnRuntimeException(all::handleRuntimeException);
        }
        return all;
    }

    @SafeVarargs
    public static <V, E extends Exception> Promise<List<V>, E> when(Promise<? extends V, ? extends E>... promises) {
        return when(Arrays.asList(promises));
    }

    /**
     * Returns a promise completed once all the promises are complete, whatever their outcome. Its result holds the
     * results in order, with null for each promise which failed.
     */
    @SuppressWarnings("unchecked")
    public static <V> Promise<List<V>, NeverThrowsException> allDone(
            Collection<? extends Promise<? extends V, ? extends Exception>> promises) {
        final PromiseImpl<List<V>, NeverThrowsException> all = new PromiseImpl<>();
        final List<Promise<? extends V, ? extends Exception>> list = new ArrayList<>(promises);
        final int size = list.size();
        if (size == 0) {
            all.handleResult(new ArrayList<>());
            return all;
        }
        final Object[] results = new Object[size];
        final AtomicInteger remaining = new AtomicInteger(size);
        for (int i = 0; i < size; i++) {
            final int index = i;
            list.get(i)
                    .thenOnResult(result -> results[index] = result)
                    .thenOnResultOrException(() -> done(remaining, results, all))
                    .thenOnRuntimeException(e -> done(remaining, results, all));
        }
        return all;
    }

    @SuppressWarnings("unchecked")
    private static <V> void done(AtomicInteger remaining, Object[] results,
            PromiseImpl<List<V>, NeverThrowsException> all) {
        if (remaining.decrementAndGet() == 0) {
            List<V> list = new ArrayList<>(results.length);
            for (Object o : results) {
                list.add((V) o);
            }
            all.handleResult(list);
        }
    }
}
