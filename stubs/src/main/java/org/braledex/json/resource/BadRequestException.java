// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

/** 400: the request is malformed or carries bad values. */
public class BadRequestException extends ResourceException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the message
     */
    public BadRequestException(String message) {
        this(message, null);
    }

    /**
     * Creates the exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public BadRequestException(String message, Throwable cause) {
        super(BAD_REQUEST, message, cause);
    }

    /**
     * Creates the exception.
     *
     * @param cause the cause
     */
    public BadRequestException(Throwable cause) {
        this(cause == null ? null : cause.getMessage(), cause);
    }
}
