package org.braledex.openidm.sync.failure;

/**
 * Thrown by a {@link SyncFailureHandler} that has not dealt with a failure yet, so the event is retried.
 */
public class SyncHandlerException extends Exception {
    private static final long serialVersionUID = 1L;

    public SyncHandlerException(String message) {
        super(message);
    }

    /**
     * The cause is either the sync failure being retried or the script's failure.
     */
    public SyncHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
