package org.braledex.openidm.servlet.internal;

// Stand-in for the sign-in service, which is not rebuilt: the caller is whoever the X-OpenIDM-Username header
// names ("anonymous" when absent), no password is checked, and the authorization (id, component, roles) is the
// one conf/authentication.json lists for that user, plus the roles the user's object holds; the request's
// attribute userRoles holds those roles with the privileges stored on them.

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.util.ContextUtil;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.services.context.AttributesContext;
import org.braledex.services.context.Context;
import org.braledex.services.context.SecurityContext;
import org.osgi.service.component.ComponentException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs in HTTP callers from the users of the configuration {@code {"users": {"<name>": {"id": "<id, default the
 * name>", "component": "internal/user", "roles": ["internal/role/..."]}}, "roleProperties": {"<component>":
 * "<property>"}}}: a user's roles are those listed, and the references ({@code _ref}) in the property that
 * {@code roleProperties} names for its component, read from its object {@code <component>/<id>}.
 */
@Component(name = "org.braledex.openidm.authentication", service = SignIn.class,
        configurationPolicy = ConfigurationPolicy.OPTIONAL)
public final class SignIn {

    /** The header naming the caller. */
    static final String HEADER_USERNAME = "X-OpenIDM-Username";
    /** The caller when the header is absent. */
    static final String ANONYMOUS = "anonymous";
    /**
     * This component is given to a configured user without "component", and to the anonymous
     * caller when it is not configured.
     */
    private static final String DEFAULT_COMPONENT = "internal/user";
    /** The request attribute holding the caller's role objects, {@code [{_ref, privileges}]}. */
    static final String USER_ROLES = "userRoles";
    private static final Logger logger = LoggerFactory.getLogger(SignIn.class);

    @Reference(target = "(component.name=org.braledex.openidm.router.internal)")
    private volatile ConnectionFactory connectionFactory;

    /** Authorization of each known user, by name. */
    private volatile Map<String, Map<String, Object>> users;
    /** The property of a user object that holds its roles, by component. */
    private volatile JsonValue roleProperties;

    /**
     * Takes the sign-in configuration, and any change of it.
     *
     * @param properties the component properties, with the configuration in {@code jsonconfig} if any
     */
    @Activate
    @Modified
    void configure(Map<String, Object> properties) {
        // Only a String jsonconfig is parsed. Any other value, or none, leaves only anonymous,
        // without roles.
        Object config = properties.get("jsonconfig");
        try {
            JsonValue json = config instanceof String ? JsonUtil.parseStringified((String) config) : null;
            users = fromConfig(json);
            // With no configuration, roleProperties is JSON null. Every component lookup in
            // userRoles then gives null, so no user object is read.
            roleProperties = json == null ? new JsonValue(null) : json.get("roleProperties");
        } catch (RuntimeException e) {
            // A parse error or a malformed user fails the component instead of keeping the fields
            // half set. Note that users is assigned before roleProperties.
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
        // A null "users" means no configured users. Any other value that is not an object is
        // refused.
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
            // The id defaults to the user's name and the component to internal/user. For example,
            // user "bob" with neither field gets id "bob" and component "internal/user".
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
     * Returns the context of the caller: its security context, below an attributes context whose
     * {@value #USER_ROLES} are the caller's role objects.
     *
     * @param parent the parent context
     * @param username the value of {@value #HEADER_USERNAME}, or {@code null}
     * @return the attributes context
     * @throws ResourceException 401 if the named user is not configured
     */
    Context signIn(Context parent, String username) throws ResourceException {
        // An absent or blank header means anonymous. Any other name is trimmed, so " bob " signs
        // in as "bob".
        String name = username == null || username.isBlank() ? ANONYMOUS : username.trim();
        Map<String, Object> authorization = users.get(name);
        if (authorization == null) {
            // Anonymous is allowed even when the configuration does not list it. Any other
            // unlisted name gets 401 before any object is read.
            if (!ANONYMOUS.equals(name)) {
                throw ResourceException.newResourceException(ResourceException.UNAUTHORIZED, "Access denied");
            }
            authorization = authorization(ANONYMOUS, DEFAULT_COMPONENT, new ArrayList<>());
        }
        // This works on a copy because userRoles adds to the roles list. Without the copy, each
        // sign-in would grow the configured list that all requests share.
        authorization = JsonValue.json(authorization).copy().asMap();
        List<Object> userRoles = userRoles(authorization);
        AttributesContext attributes = new AttributesContext(new SecurityContext(parent, name, authorization));
        attributes.getAttributes().put(USER_ROLES, userRoles);
        return attributes;
    }

    /**
     * Reads the roles that the user's object holds, adds them to the authorization's roles, and returns those that
     * can be read as {@code {_ref, privileges}}.
     */
    @SuppressWarnings("unchecked")
    private List<Object> userRoles(Map<String, Object> authorization) {
        List<Object> userRoles = new ArrayList<>();
        String component = (String) authorization.get("component");
        // A component with no role property keeps only the configured roles.
        String property = roleProperties.get(component).asString();
        if (property == null) {
            return userRoles;
        }
        List<Object> roles = (List<Object>) authorization.get("roles");
        // This reads only the role property of the user object, for example internal/user/bob with
        // the field roles. If the object cannot be read, the result is JSON null and no roles are
        // added.
        for (JsonValue role : read(component + "/" + authorization.get("id"), property).get(property)) {
            String ref = role.get("_ref").asString();
            // Entries without a _ref are skipped.
            if (ref == null) {
                continue;
            }
            // A role that is already configured is not added a second time.
            if (!roles.contains(ref)) {
                roles.add(ref);
            }
            // The reference joins the authorization's roles even when its privileges cannot be
            // read. Only roles whose privileges were read go into the userRoles attribute.
            JsonValue privileges = read(ref).get("privileges");
            if (privileges.isNotNull()) {
                Map<String, Object> userRole = new LinkedHashMap<>();
                userRole.put("_ref", ref);
                userRole.put("privileges", privileges.getObject());
                userRoles.add(userRole);
            }
        }
        return userRoles;
    }

    /** Reads an object for the sign-in; JSON null if it cannot be read. */
    private JsonValue read(String path, String... fields) {
        try {
            // The read uses an internal context, because the caller's security context is built
            // only after its roles are known.
            return connectionFactory.getConnection().read(ContextUtil.createInternalContext(),
                    Requests.newReadRequest(path).addField(fields)).getContent();
        } catch (ResourceException e) {
            // A failed read is logged at debug only and is treated as an absent object.
            logger.debug("{} not read for the sign-in", path, e);
            return new JsonValue(null);
        }
    }
}
