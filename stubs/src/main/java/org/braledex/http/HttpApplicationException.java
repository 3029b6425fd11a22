// Stand-in for the maker's library org.braledex.http: only the members this program calls.
package org.braledex.http;

/**
 * Thrown when an HTTP application or client cannot be set up.
 */
public class HttpApplicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
