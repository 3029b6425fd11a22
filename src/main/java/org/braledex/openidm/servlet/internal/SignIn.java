package org.braledex.openidm.servlet.internal;

// Stand-in for the sign-in service, which is not rebuilt: the caller is whoever the X-OpenIDM-Username header
// names ("anonymous" when absent), no password is checked, and the authorization (id, component, roles) is the
// one conf/authentication.json lists for that user.

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.services.context.Context;
import org.braledex.services.context.SecurityContext;
import org.osgi.service.component.ComponentException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;

/**
 * Signs in HTTP callers from the users of the configuration {@code {"users": {"<name>": {"id": "<id, default the
 * name>", "component": "internal/user", "roles": ["internal/role/..."]}}}}.
 */
@Component(name = "org.braledex.openidm.authentication", service = SignIn.class,
        configurationPolicy = ConfigurationPolicy.OPTIONAL)
public final class SignIn {

    /** The header naming the caller. */
    static final String HEADER_USERNAME = "X-OpenIDM-Username";
    /** The caller when the header is absent. */
    static final String ANONYMOUS = "anonymous";
    private static final String DEFAULT_COMPONENT = "internal/user";

    /** Authorization of each known user, by name. */
    private volatile Map<String, Map<String, Object>> users;

    /**
     * Takes the sign-in configuration, and any change of it.
     *
     * @param properties the component properties, with the configuration in {@code jsonconfig} if any
     */
    @Activate
    @Modified
    void configure(Map<String, Object> properties) {
        Object config = properties.get("jsonconfig");
        try {
            users = fromConfig(config instanceof String ? JsonUtil.parseStringified((String) config) : null);
        } catch (RuntimeException e) {
            throw new ComponentException("Invalid authentication configuration: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the users of the configuration.
     *
     * @param config the configuration ({@code null} or JSON null for none: only anonymous, without roles)
     * @return the authorization of each user, by name
     * @throws IllegalArgumentException if the configuration is malformed
     */
    private static Map<String, Map<String, Object>> fromConfig(JsonValue config) {
        Map<String, Map<String, Object>> users = new LinkedHashMap<>();
        JsonValue entries = config == null ? new JsonValue(null) : config.get("users");
        if (!entries.isNull() && !entries.isMap()) {
            throw new IllegalArgumentException("'users' of the authentication configuration must be an object");
        }
        for (String name : entries.isNull() ? Collections.<String>emptySet() : entries.keys()) {
            JsonValue user = entries.get(name);
            if (!user.isMap()) {
                throw new IllegalArgumentException("User '" + name + "' must be an object");
            }
            List<Object> roles = new ArrayList<>();
            for (JsonValue role : user.get("roles")) {
                roles.add(role.asString());
            }
            users.put(name, authorization(user.get("id").defaultTo(name).asString(),
                    user.get("component").defaultTo(DEFAULT_COMPONENT).asString(), roles));
        }
        return users;
    }

    private static Map<String, Object> authorization(String id, String component, List<Object> roles) {
        Map<String, Object> authorization = new LinkedHashMap<>();
        authorization.put("id", id);
        authorization.put("component", component);
        authorization.put("roles", roles);
        return authorization;
    }

    /**
     * Returns the security context of the caller.
     *
     * @param parent the parent context
     * @param username the value of {@value #HEADER_USERNAME}, or {@code null}
     * @return the security context
     * @throws ResourceException 401 if the named user is not configured
     */
    SecurityContext securityContext(Context parent, String username) throws ResourceException {
        String name = username == null || username.isBlank() ? ANONYMOUS : username.trim();
        Map<String, Object> authorization = users.get(name);
        if (authorization == null) {
            if (!ANONYMOUS.equals(name)) {
                throw ResourceException.newResourceException(401, "Access denied");
            }
            authorization = authorization(ANONYMOUS, DEFAULT_COMPONENT, new ArrayList<>());
        }
        return new SecurityContext(parent, name, JsonValue.json(authorization).copy().asMap());
    }
}
