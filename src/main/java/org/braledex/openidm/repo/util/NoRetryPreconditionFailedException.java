package org.braledex.openidm.repo.util;

import org.braledex.json.resource.PreconditionFailedException;

/**
 * A precondition failure that doing the same again cannot cure, unlike a revision that changed meanwhile: for
 * example creating an object whose id is taken.
 */
public class NoRetryPreconditionFailedException extends PreconditionFailedException {

    /**
     * Throwable is Serializable, and a fixed id keeps serialized instances readable while the
     * fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public NoRetryPreconditionFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
