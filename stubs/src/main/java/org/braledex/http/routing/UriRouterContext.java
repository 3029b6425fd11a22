// Stand-in for the maker's library org.braledex.http: only the members this program calls.
package org.braledex.http.routing;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * Left by a router when it hands a request to a route: the part of the path the route matched, the part left for
 * the handler, and the values of the template variables ({@code {var}}) of the route.
 */
public final class UriRouterContext extends AbstractContext {

    private static final String MATCHED_URI = "matchedUri";
    private static final String REMAINING_URI = "remainingUri";
    private static final String URI_TEMPLATE_VARIABLES = "uriTemplateVariables";

    private final Map<String, String> uriTemplateVariables;

    /**
     * Creates a router context.
     *
     * @param parent the parent context
     * @param matchedUri the part of the path the route matched
     * @param remainingUri the part of the path left for the handler
     * @param uriTemplateVariables the values of the route's template variables
     */
    public UriRouterContext(Context parent, String matchedUri, String remainingUri,
            Map<String, String> uriTemplateVariables) {
        super(parent, "router");
        data.put(MATCHED_URI, matchedUri);
        data.put(REMAINING_URI, remainingUri);
        data.put(URI_TEMPLATE_VARIABLES, new LinkedHashMap<>(uriTemplateVariables));
        this.uriTemplateVariables = Collections.unmodifiableMap(new LinkedHashMap<>(uriTemplateVariables));
    }

    /**
     * Restores a saved router context.
     *
     * @param savedContext the saved context
     * @param classLoader the class loader for saved contexts
     */
    public UriRouterContext(JsonValue savedContext, ClassLoader classLoader) {
        super(savedContext, classLoader);
        final Map<String, String> variables = new LinkedHashMap<>();
        final JsonValue saved = data.get(URI_TEMPLATE_VARIABLES);
        if (saved.isMap()) {
            for (String key : saved.keys()) {
                variables.put(key, saved.get(key).asString());
            }
        }
        this.uriTemplateVariables = Collections.unmodifiableMap(variables);
    }

    /** @return the values of the route's template variables, by name */
    public Map<String, String> getUriTemplateVariables() {
        return uriTemplateVariables;
    }
}
