package org.braledex.openidm.util;

import org.braledex.json.resource.ResourceException;

/**
 * Carries a {@link ResourceException} through code that cannot throw checked exceptions, such as a lambda; the
 * catcher unwraps it with {@link #getCause()}.
 */
public class ResourceRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Wraps the exception.
     *
     * @param cause the exception to carry
     */
    public ResourceRuntimeException(ResourceException cause) {
        // The message is copied from the cause so the wrapper logs the same text as the exception
        // it carries.
        super(cause.getMessage(), cause);
    }

    /** @return the carried exception */
    @Override
    public synchronized ResourceException getCause() {
        // The constructor sets the cause, and Throwable then refuses initCause, so this cast
        // always holds.
        return (ResourceException) super.getCause();
    }
}
