// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

/** 503: the service cannot answer now. */
public class ServiceUnavailableException extends ResourceException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the message
     */
    public ServiceUnavailableException(String message) {
        this(message, null);
    }

    /**
     * Creates the exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public ServiceUnavailableException(String message, Throwable cause) {
        super(UNAVAILABLE, message, cause);
    }
}
