// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

/** 404: the resource does not exist. */
public class NotFoundException extends ResourceException {

    private static final long serialVersionUID = 1L;

    /** Creates the exception with the standard message. */
    public NotFoundException() {
        this(null, null);
    }

    /**
     * Creates the exception.
     *
     * @param message the message
     */
    public NotFoundException(String message) {
        this(message, null);
    }

    /**
     * Creates the exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public NotFoundException(String message, Throwable cause) {
        super(NOT_FOUND, message, cause);
    }
}
