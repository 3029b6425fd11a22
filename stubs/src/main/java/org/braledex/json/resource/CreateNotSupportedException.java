// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

/** 501: the resource does not support create. */
public class CreateNotSupportedException extends NotSupportedException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the message
     */
    public CreateNotSupportedException(String message) {
        this(message, null);
    }

    /**
     * Creates the exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public CreateNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }
}
