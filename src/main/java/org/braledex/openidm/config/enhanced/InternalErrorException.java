package org.braledex.openidm.config.enhanced;

/**
 * Thrown when a configuration, or a resource it needs, cannot be read or handled because of an internal failure.
 */
public class InternalErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InternalErrorException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so it shows with this exception.
     */
    public InternalErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
