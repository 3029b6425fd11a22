// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

/** 501: the resource does not support the operation. */
public class NotSupportedException extends ResourceException {

    private static final long serialVersionUID = 1L;

    /** Creates the exception with the standard message. */
    public NotSupportedException() {
        this(null, null);
    }

    /**
     * Creates the exception.
     *
     * @param message the message
     */
    public NotSupportedException(String message) {
        this(message, null);
    }

    /**
     * Creates the exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public NotSupportedException(String message, Throwable cause) {
        super(NOT_SUPPORTED, message, cause);
    }
}
