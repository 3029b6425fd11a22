// Stand-in for the maker's library org.braledex.http: only the members this program calls.
package org.braledex.http.protocol;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * An HTTP response. A response made because the request could not be sent carries the failure as its cause.
 */
public final class Response extends Message<Response> {

    private Status status;
    private Exception cause;

    public Response(Status status) {
        this.status = status;
    }

    /**
     * Returns an already completed promise of a response.
     *
     * @param response the response
     * @return the promise
     */
    public static Promise<Response, NeverThrowsException> newResponsePromise(Response response) {
        return Promises.newResultPromise(response);
    }

    /**
     * Makes a 500 response caused by an exception.
     *
     * @param cause the failure
     * @return the response
     */
    public static Response newInternalServerError(Exception cause) {
        return new Response(Status.INTERNAL_SERVER_ERROR).setCause(cause);
    }

    public Status getStatus() {
        return status;
    }

    public Exception getCause() {
        return cause;
    }

    public Response setCause(Exception cause) {
        this.cause = cause;
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(status);
    }
}
