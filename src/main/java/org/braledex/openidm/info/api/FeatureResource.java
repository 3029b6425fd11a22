package org.braledex.openidm.info.api;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.ReadOnly;
import org.braledex.api.annotations.Title;

/**
 * A feature of the server, whether it is enabled, and the endpoints that serve it. Immutable.
 */
@Title("Feature")
@Description("A feature of this server, whether it is enabled, and its endpoints")
public final class FeatureResource {

    private final String name;
    private final boolean enabled;
    private final Set<String> endpoints;

    /**
     * A disabled feature without endpoints.
     *
     * @param name the feature's name
     */
    public FeatureResource(String name) {
        // The name is still required here, since this delegates to the full constructor.
        this(name, false, Collections.emptySet());
    }

    /**
     * A feature.
     *
     * @param name the feature's name
     * @param enabled whether the feature is available
     * @param endpoints the routes that serve it
     */
    public FeatureResource(String name, boolean enabled, Set<String> endpoints) {
        // A null name throws NullPointerException with the message "name".
        this.name = Objects.requireNonNull(name, "name");
        this.enabled = enabled;
        // The endpoints are copied into a LinkedHashSet, which keeps the caller's order, and
        // wrapped read-only. Later changes to the argument do not show, and a null set throws
        // NullPointerException.
        this.endpoints = Collections.unmodifiableSet(new LinkedHashSet<>(endpoints));
    }

    @Description("The name of the feature")
    @ReadOnly
    public String getName() {
        return name;
    }

    @Description("Whether the feature is enabled")
    @ReadOnly
    public boolean isEnabled() {
        return enabled;
    }

    @Description("The endpoints related to the feature")
    @ReadOnly
    public Set<String> getEndpoints() {
        // Returns the read-only view, so callers cannot change it.
        return endpoints;
    }
}
