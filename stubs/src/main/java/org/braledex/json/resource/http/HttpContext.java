// Stand-in for the maker's library org.braledex.json.resource.http: only the members this program calls.
package org.braledex.json.resource.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/** The HTTP request a request came in by: its method, path, headers and parameters. */
public final class HttpContext extends AbstractContext {

    private static final String METHOD = "method";
    private static final String PATH = "path";
    private static final String HEADERS = "headers";
    private static final String PARAMETERS = "parameters";

    /**
     * Creates an HTTP context.
     *
     * @param parent the parent context
     * @param method the HTTP method
     * @param path the request path (URI), without the query
     * @param headers the headers, each with all its values
     * @param parameters the query (and form) parameters, each with all its values
     */
    public HttpContext(Context parent, String method, String path, Map<String, List<String>> headers,
            Map<String, List<String>> parameters) {
        super(parent, "http");
        data.put(METHOD, method);
        data.put(PATH, path);
        data.put(HEADERS, copy(headers));
        data.put(PARAMETERS, copy(parameters));
    }

    /**
     * Restores a saved HTTP context.
     *
     * @param savedContext the saved context
     * @param classLoader the class loader for saved contexts
     */
    public HttpContext(JsonValue savedContext, ClassLoader classLoader) {
        super(savedContext, classLoader);
    }

    private static Map<String, Object> copy(Map<String, List<String>> values) {
        Map<String, Object> copy = new LinkedHashMap<>();
        if (values != null) {
            values.forEach((name, list) -> copy.put(name, new ArrayList<Object>(list)));
        }
        return copy;
    }

    /** Returns all headers, each with all its values. */
    public Map<String, List<String>> getHeaders() {
        return valuesOf(HEADERS);
    }

    /**
     * Returns the values of a header, whatever the case of its name.
     *
     * @param name the header name
     * @return the values; empty if the header is absent
     */
    public List<String> getHeader(String name) {
        for (Map.Entry<String, List<String>> header : getHeaders().entrySet()) {
            if (header.getKey().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Returns the values of a header joined by commas, whatever the case of its name.
     *
     * @param name the header name
     * @return the value, or {@code null} if the header is absent
     */
    public String getHeaderAsString(String name) {
        List<String> values = getHeader(name);
        return values.isEmpty() ? null : String.join(",", values);
    }

    private Map<String, List<String>> valuesOf(String key) {
        Map<String, List<String>> values = new LinkedHashMap<>();
        JsonValue map = data.get(key);
        for (String name : map.keys()) {
            List<String> list = new ArrayList<>();
            for (JsonValue value : map.get(name)) {
                list.add(value.asString());
            }
            values.put(name, Collections.unmodifiableList(list));
        }
        return Collections.unmodifiableMap(values);
    }
}
