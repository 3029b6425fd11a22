// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

/** 403: the caller may not do this. */
public class ForbiddenException extends ResourceException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the message
     */
    public ForbiddenException(String message) {
        this(message, null);
    }

    /**
     * Creates the exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public ForbiddenException(String message, Throwable cause) {
        super(FORBIDDEN, message, cause);
    }
}
