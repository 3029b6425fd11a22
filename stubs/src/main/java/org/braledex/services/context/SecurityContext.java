// Stand-in for the maker's library org.braledex.services.context: only the members this program calls.
package org.braledex.services.context;

import static org.braledex.json.JsonValue.object;

import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.json.JsonValue;

/** Holds who sent a request (the authentication id) and what they may do (the authorization). */
public final class SecurityContext extends AbstractContext {

    private static final String AUTHENTICATION_ID = "authenticationId";
    private static final String AUTHORIZATION = "authorization";

    /**
     * Creates a security context.
     *
     * @param parent the parent context
     * @param authenticationId the id the caller authenticated as
     * @param authorization the authorization of the caller (for example {@code id}, {@code component},
     *                      {@code roles}); may be {@code null}
     */
    public SecurityContext(Context parent, String authenticationId, Map<String, Object> authorization) {
        super(parent, "security");
        data.put(AUTHENTICATION_ID, authenticationId);
        data.put(AUTHORIZATION, authorization == null ? object() : new LinkedHashMap<>(authorization));
    }

    /**
     * Restores a saved security context.
     *
     * @param savedContext the saved context
     * @param classLoader the class loader for saved contexts
     */
    public SecurityContext(JsonValue savedContext, ClassLoader classLoader) {
        super(savedContext, classLoader);
    }

    /** Returns the id the caller authenticated as. */
    public String getAuthenticationId() {
        return data.get(AUTHENTICATION_ID).asString();
    }

    /** Returns the authorization of the caller. */
    public Map<String, Object> getAuthorization() {
        JsonValue authorization = data.get(AUTHORIZATION);
        return authorization.isNull() ? new LinkedHashMap<>() : authorization.asMap();
    }
}
