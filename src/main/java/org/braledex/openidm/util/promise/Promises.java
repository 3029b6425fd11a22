/*
 * Fixes the failure type to ResourceException for the library's promise factories. It also
 * provides the entry points that start the exception and result chains, and ignore builds an
 * exception predicate from resource error codes.
 */
package org.braledex.openidm.util.promise;

import java.util.function.Predicate;

import org.braledex.json.resource.ResourceException;
import org.braledex.util.promise.Promise;

/**
 * A Utility class for use with {@link org.braledex.util.promise} and {@link org.braledex.json.resource}.
 */
public final class Promises {

    private Promises() {
        // Non instantiable
    }

    /**
     * Forwards to the library factory. The only change is that the error type is narrowed to
     * ResourceException.
     */
    public static <V> Promise<V, ResourceException> newResultPromise(final V result) {
        return org.braledex.util.promise.Promises.newResultPromise(result);
    }

    public static <V> Promise<V, ResourceException> newExceptionPromise(final ResourceException e) {
        return org.braledex.util.promise.Promises.newExceptionPromise(e);
    }

    public static Promise<Void, ResourceException> newVoidResultPromise() {
        return org.braledex.util.promise.Promises.newVoidResultPromise();
    }

    /**
     * Matches an exception whose getCode equals any listed code. For example, with ignore(404,
     * 412), code 404 matches and code 500 does not; with no codes, nothing matches.
     */
    public static EvaluateExceptionPredicate<ResourceException> ignore(int... exceptionCodes) {
        return ifException(exception -> {
            for (int code : exceptionCodes) {
                if (code == exception.getCode()) {
                    return true;
                }
            }
            return false;
        });
    }

    public static <R> EvaluateResultPredicate<R> ifResult(Predicate<R> predicate) {
        return new EvaluateResultPredicate<>(predicate);
    }

    public static <E extends Exception> EvaluateExceptionPredicate<E> ifException(Predicate<E> predicate) {
        return new EvaluateExceptionPredicate<>(predicate);
    }
}
