// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

/** 412: the revision of the resource does not match the one the request expects. */
public class PreconditionFailedException extends ResourceException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the message
     */
    public PreconditionFailedException(String message) {
        this(message, null);
    }

    /**
     * Creates the exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public PreconditionFailedException(String message, Throwable cause) {
        super(PRECONDITION_FAILED, message, cause);
    }
}
