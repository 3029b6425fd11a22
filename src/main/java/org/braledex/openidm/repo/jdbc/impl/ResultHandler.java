package org.braledex.openidm.repo.jdbc.impl;

import java.io.IOException;

/**
 * Receives the results mapped from a result set, one at a time.
 *
 * @param <T> the result type
 */
@FunctionalInterface
public interface ResultHandler<T> {

    /**
     * Handles one result.
     *
     * @param result the result
     * @return whether to go on with the next result
     * @throws IOException if handling fails
     */
    boolean handle(T result) throws IOException;
}
