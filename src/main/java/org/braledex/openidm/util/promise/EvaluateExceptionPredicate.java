/*
 * Builds exception-handling functions for promise chains. The predicate given at construction
 * decides whether an exception matches, and the actions gathered through then run only on a match,
 * just before the supplier is called. The single-argument terminal methods wrap this test in a
 * HandleException builder whose function yields an Optional that is empty on a miss, so the next
 * builder supplies the fallback. The lambdas read the shared action list each time they run, so
 * actions added later also affect functions already built.
 */
package org.braledex.openidm.util.promise;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.Promise;

/**
 * Tests an exception against a predicate and, when it matches, runs the registered actions
 * before producing a replacement result, exception or promise.
 */
public final class EvaluateExceptionPredicate<E extends Exception> {
    private final Predicate<E> predicate;
    /**
     * Actions run in insertion order on every match. An exception from one of them stops the later
     * actions and the supplier.
     */
    private final List<Runnable> actions = new ArrayList<>();

    EvaluateExceptionPredicate(Predicate<E> predicate) {
        this.predicate = predicate;
    }

    /**
     * Returns this same instance so that calls can be chained.
     */
    public EvaluateExceptionPredicate<E> then(Runnable action) {
        actions.add(action);
        return this;
    }

    public <R> HandleExceptionAndReturn<R, E> thenReturn(Supplier<R> resultSupplier) {
        return new HandleExceptionAndReturn<>(exception -> {
            if (predicate.test(exception)) {
                actions.forEach(Runnable::run);
                // The supplier is called again on each match, after the actions. Optional.of
                // throws NullPointerException if the supplier returns null.
                return Optional.of(resultSupplier.get());
            }
            return Optional.empty();
        });
    }

    public <R> HandleExceptionAndReturn<R, E> andRespondWith(Supplier<R> resultSupplier) {
        return thenReturn(resultSupplier);
    }

    public HandleExceptionAndThrow<E> thenThrow(Supplier<E> exceptionSupplier) {
        return new HandleExceptionAndThrow<>(exception -> {
            if (predicate.test(exception)) {
                actions.forEach(Runnable::run);
                return Optional.of(exceptionSupplier.get());
            }
            return Optional.empty();
        });
    }

    public HandleExceptionAndThrow<E> andInsteadThrow(Supplier<E> exceptionSupplier) {
        return thenThrow(exceptionSupplier);
    }

    public <R> HandleExceptionAndReturnAsync<R, E> thenReturnAsync(Supplier<Promise<R, E>> promiseSupplier) {
        return new HandleExceptionAndReturnAsync<>(exception -> {
            if (predicate.test(exception)) {
                actions.forEach(Runnable::run);
                return Optional.of(promiseSupplier.get());
            }
            return Optional.empty();
        });
    }

    public <R> HandleExceptionAndReturnAsync<R, E> andRespondAsync(Supplier<Promise<R, E>> promiseSupplier) {
        return thenReturnAsync(promiseSupplier);
    }

    /**
     * Skips the builder step. A match yields the supplier's value after the actions run, and any
     * other exception is mapped through exceptionResultFunction. Both branches produce result
     * promises, never exception promises.
     */
    public <R> AsyncFunction<E, R, RuntimeException> thenReturn(Supplier<R> resultSupplier,
                                                                Function<E, R> exceptionResultFunction) {
        return exception -> {
            if (predicate.test(exception)) {
                actions.forEach(Runnable::run);
                return org.braledex.util.promise.Promises.newResultPromise(resultSupplier.get());
            }
            return org.braledex.util.promise.Promises.newResultPromise(exceptionResultFunction.apply(exception));
        };
    }

    public <R> AsyncFunction<E, R, RuntimeException> andRespondWith(Supplier<R> resultSupplier,
                                                                    Function<E, R> exceptionResultFunction) {
        return thenReturn(resultSupplier, exceptionResultFunction);
    }
}
