// Stand-in for the maker's library org.braledex.http: only the members this program calls.
package org.braledex.http.handler;

import java.io.Closeable;
import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Sends requests over the network with {@link HttpClient}. A request that cannot be sent is answered with a
 * 502 (or 504 on time-out) response carrying the failure as its cause.
 */
public class HttpClientHandler implements Handler, Closeable {

    /** Headers that {@link HttpClient} sets itself and refuses from callers. */
    private static final Set<String> RESTRICTED = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    static {
        RESTRICTED.addAll(List.of("Connection", "Content-Length", "Expect", "Host", "Upgrade"));
    }

    private final HttpClient client;
    private final Duration requestTimeout;

    /**
     * Creates a handler sending through the given client.
     *
     * @param client the client
     * @param requestTimeout how long to wait for each response, or {@code null} for no limit
     */
    public HttpClientHandler(HttpClient client, Duration requestTimeout) {
        this.client = client;
        this.requestTimeout = requestTimeout;
    }

    @Override
    public Promise<Response, NeverThrowsException> handle(Context context, Request request) {
        return Response.newResponsePromise(send(request));
    }

    private Response send(Request request) {
        if (request.getUri() == null) {
            return new Response(Status.BAD_GATEWAY).setCause(new IllegalArgumentException("The request has no URI"));
        }
        final HttpResponse<byte[]> httpResponse;
        try {
            final HttpRequest.Builder builder = HttpRequest.newBuilder(request.getUri());
            if (requestTimeout != null) {
                builder.timeout(requestTimeout);
            }
            for (Map.Entry<String, List<String>> header : request.getHeaders().asMapOfHeaders().entrySet()) {
                if (!RESTRICTED.contains(header.getKey())) {
                    for (String value : header.getValue()) {
                        builder.header(header.getKey(), value);
                    }
                }
            }
            final byte[] body = request.getEntity().getBytes();
            builder.method(request.getMethod(), body.length == 0
                    ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofByteArray(body));
            httpResponse = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (java.net.http.HttpTimeoutException e) {
            return new Response(Status.GATEWAY_TIMEOUT).setCause(e);
        } catch (IOException | IllegalArgumentException e) {
            return new Response(Status.BAD_GATEWAY).setCause(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Response.newInternalServerError(e);
        }
        final Response response = new Response(Status.valueOf(httpResponse.statusCode()));
        httpResponse.headers().map().forEach((name, values) -> {
            if (!name.startsWith(":")) {
                response.getHeaders().put(name, values);
            }
        });
        response.getEntity().setBytes(httpResponse.body());
        return response;
    }

    @Override
    public void close() {
        // java.net.http.HttpClient of Java 17 holds no resources that must be released by hand.
    }
}
