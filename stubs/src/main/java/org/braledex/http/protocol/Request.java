// Stand-in for the maker's library org.braledex.http: only the members this program calls.
package org.braledex.http.protocol;

import java.net.URI;

/**
 * An HTTP request.
 */
public final class Request extends Message<Request> {

    private String method = "GET";
    private URI uri;

    public String getMethod() {
        return method;
    }

    public Request setMethod(String method) {
        this.method = method;
        return this;
    }

    public URI getUri() {
        return uri;
    }

    public Request setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Sets the request URI from a string.
     *
     * @param uri the URI
     * @return this
     * @throws IllegalArgumentException if the string is not a URI
     */
    public Request setUri(String uri) {
        this.uri = URI.create(uri);
        return this;
    }

    @Override
    public String toString() {
        return method + " " + uri;
    }
}
