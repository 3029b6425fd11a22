package org.braledex.openidm.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.services.context.SecurityContext;

/**
 * Helpers for request contexts.
 */
public final class ContextUtil {

    /** The authentication id of the work the server does for itself. */
    public static final String INTERNAL_AUTHENTICATION_ID = "idm-system";

    /** The role of the work the server does for itself. */
    public static final String INTERNAL_ROLE = "internal/role/openidm-internal";

    private ContextUtil() {
    }

    /**
     * Returns a context for work the server does for itself, such as scheduled or background work: an internal
     * client acting as {@value #INTERNAL_AUTHENTICATION_ID} with the role {@value #INTERNAL_ROLE}.
     *
     * @return the context
     */
    public static Context createInternalContext() {
        // The map keeps insertion order, so id, component and roles come out in that order
        // wherever it is written.
        final Map<String, Object> authorization = new LinkedHashMap<>();
        authorization.put("id", INTERNAL_AUTHENTICATION_ID);
        authorization.put("component", "internal/user");
        // Arrays.asList gives a fixed-size list, so code holding this map cannot add roles to it.
        authorization.put("roles", Arrays.asList(INTERNAL_ROLE));
        // The security context sits on a fresh root, so the internal context carries nothing over
        // from a request in progress.
        return ClientContext.newInternalClientContext(
                new SecurityContext(new RootContext(), INTERNAL_AUTHENTICATION_ID, authorization));
    }

    /**
     * Rebuilds a context chain saved with {@link Context#toJsonValue()}, for example to continue a request's work
     * on another thread.
     *
     * @param savedContext the saved chain
     * @param classLoader loads the context classes
     * @return the rebuilt context
     * @throws IllegalArgumentException if the chain cannot be rebuilt
     */
    public static Context createContextFrom(JsonValue savedContext, ClassLoader classLoader) {
        // The class loader has to reach the classes named in the saved chain, or the chain cannot
        // be rebuilt.
        return AbstractContext.loadFromJson(savedContext, classLoader);
    }

    /**
     * Tells whether the request came from an external client, such as an HTTP caller, rather than from the server
     * itself.
     *
     * @param context the request's context
     * @return whether the nearest client context is external
     */
    public static boolean isExternal(Context context) {
        // A chain with no client context at all counts as not external.
        return context.as(ClientContext.class).map(ClientContext::isExternal).orElse(false);
    }
}
