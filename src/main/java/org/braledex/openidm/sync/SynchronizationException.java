/*
 * Carries a synchronization failure as a resource exception: a cause that is itself a
 * ResourceException keeps its status code, any other cause (or none) gives INTERNAL_ERROR, and a
 * cause-only construction reuses the cause's message.
 */
package org.braledex.openidm.sync;

import org.braledex.json.resource.ResourceException;

/**
 * A failure of a synchronization or reconciliation step; reported as an internal error.
 */
public class SynchronizationException extends ResourceException {

    private static final long serialVersionUID = 1L;

    public SynchronizationException(String message) {
        this(message, null);
    }

    public SynchronizationException(Throwable cause) {
        this(cause == null ? null : cause.getMessage(), cause);
    }

    public SynchronizationException(String message, Throwable cause) {
        super(cause instanceof ResourceException ? ((ResourceException) cause).getCode() : INTERNAL_ERROR,
                message, cause);
    }
}
