package org.braledex.openidm.servlet.internal;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.braledex.json.resource.http.HttpContext;
import org.braledex.json.resource.http.HttpContextFactory;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.osgi.service.component.annotations.Component;

/**
 * Makes the context of a request to the servlets beside the API: an outside HTTP client and the HTTP request (its
 * headers and query parameters), below the given parent.
 */
@Component(name = "org.braledex.openidm.http.context", service = HttpContextFactory.class)
public class ServletHttpContextFactory implements HttpContextFactory {

    @Override
    public Context createContext(Context parent, HttpServletRequest request) {
        // A LinkedHashMap keeps the headers in the order the request lists them. Each name maps to
        // all of its values, so a repeated header is kept whole rather than overwritten.
        final Map<String, List<String>> headers = new LinkedHashMap<>();
        for (String name : Collections.list(request.getHeaderNames())) {
            headers.put(name, Collections.list(request.getHeaders(name)));
        }
        // The caller is marked as an external client over "http". The query parameters are read
        // from the raw query string.
        return new HttpContext(ClientContext.newExternalClientContext(parent, "http"), request.getMethod(),
                request.getRequestURI(), headers, ApiServlet.parameters(request.getQueryString()));
    }
}
