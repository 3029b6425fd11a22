// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

/** 500: the server failed to carry out the request. */
public class InternalServerErrorException extends ResourceException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the message
     */
    public InternalServerErrorException(String message) {
        this(message, null);
    }

    /**
     * Creates the exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public InternalServerErrorException(String message, Throwable cause) {
        super(INTERNAL_ERROR, message, cause);
    }

    /**
     * Creates the exception.
     *
     * @param cause the cause
     */
    public InternalServerErrorException(Throwable cause) {
        this(cause == null ? null : cause.getMessage(), cause);
    }
}
