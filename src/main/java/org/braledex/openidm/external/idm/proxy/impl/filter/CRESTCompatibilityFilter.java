package org.braledex.openidm.external.idm.proxy.impl.filter;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.routing.Version;
import org.braledex.json.resource.http.HttpUtils;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Speaks the CREST protocol version of the remote server: sets the {@code protocol} of the
 * {@code Accept-API-Version} header to it, and keeps the resource version asked for.
 */
public class CRESTCompatibilityFilter implements Filter {

    private final Version protocolVersion;

    /**
     * Creates the filter.
     *
     * @param protocolVersion the protocol version the remote server speaks
     */
    public CRESTCompatibilityFilter(Version protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        // The protocol part always comes first and is set to the remote server's version, whatever
        // the caller asked for.
        final StringBuilder header = new StringBuilder("protocol=").append(protocolVersion);
        final String asked = request.getHeaders().getFirst(HttpUtils.HEADER_X_VERSION_API);
        if (asked != null) {
            // For example, "protocol=1.0,resource=2.0" keeps "resource=2.0" and drops the caller's
            // protocol. With no header, only the protocol part is sent.
            for (String part : asked.split(",")) {
                if (!part.trim().startsWith("protocol=")) {
                    header.append(',').append(part.trim());
                }
            }
        }
        request.getHeaders().put(HttpUtils.HEADER_X_VERSION_API, header.toString());
        return next.handle(context, request);
    }
}
