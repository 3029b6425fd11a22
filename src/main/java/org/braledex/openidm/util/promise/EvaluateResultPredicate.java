/*
 * Builds result-handling functions for promise chains, mirroring the exception variant. A
 * predicate tests each result, and on a match the actions gathered through then run before a
 * supplier gives the replacement value, exception or promise. Each terminal method wraps this in a
 * HandleResult builder whose function returns an empty Optional on a miss, leaving the builder to
 * pass the original result through.
 */
package org.braledex.openidm.util.promise;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.braledex.util.promise.Promise;

/**
 * Tests a result against a predicate and, when it matches, runs the registered actions
 * before producing a replacement result, exception or promise.
 */
public final class EvaluateResultPredicate<R> {
    private final Predicate<R> predicate;
    /**
     * Shared by every function built from this instance. Because it is read only when a function
     * runs, actions added after a terminal call still run.
     */
    private final List<Runnable> actions = new ArrayList<>();

    EvaluateResultPredicate(Predicate<R> predicate) {
        this.predicate = predicate;
    }

    public EvaluateResultPredicate<R> then(Runnable action) {
        actions.add(action);
        return this;
    }

    public HandleResultAndReturn<R> thenReturn(Supplier<R> resultSupplier) {
        return new HandleResultAndReturn<>(result -> {
            if (predicate.test(result)) {
                actions.forEach(Runnable::run);
                return Optional.of(resultSupplier.get());
            }
            return Optional.empty();
        });
    }

    public HandleResultAndReturn<R> andRespondWith(Supplier<R> resultSupplier) {
        return thenReturn(resultSupplier);
    }

    /**
     * On a match the supplier's exception becomes a failed promise in HandleResultAndThrow. Since
     * E is chosen here, the same predicate can throw different exception types.
     */
    public <E extends Exception> HandleResultAndThrow<R, E> thenThrow(Supplier<E> exceptionSupplier) {
        return new HandleResultAndThrow<>(result -> {
            if (predicate.test(result)) {
                actions.forEach(Runnable::run);
                return Optional.of(exceptionSupplier.get());
            }
            return Optional.empty();
        });
    }

    public <E extends Exception> HandleResultAndThrow<R, E> andInsteadThrow(Supplier<E> exceptionSupplier) {
        return thenThrow(exceptionSupplier);
    }

    /**
     * The supplied promise replaces the result as is. Its outcome, success or failure, becomes the
     * chain's outcome.
     */
    public <E extends Exception> HandleResultAndReturnAsync<R, E> thenReturnAsync(Supplier<Promise<R, E>>
                                                                                          promiseSupplier) {
        return new HandleResultAndReturnAsync<>(result -> {
            if (predicate.test(result)) {
                actions.forEach(Runnable::run);
                return Optional.of(promiseSupplier.get());
            }
            return Optional.empty();
        });
    }

    public <E extends Exception> HandleResultAndReturnAsync<R, E> andRespondAsync(Supplier<Promise<R, E>>
                                                                                      promiseSupplier) {
        return thenReturnAsync(promiseSupplier);
    }
}
