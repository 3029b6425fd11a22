// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.models;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Resources below another resource, by their relative path (such as {@code /{filename}}).
 */
public final class SubResources {

    private final Map<String, Resource> resources;

    private SubResources(Map<String, Resource> resources) {
        this.resources = Collections.unmodifiableMap(new LinkedHashMap<>(resources));
    }

    public static Builder subresources() {
        return new Builder();
    }

    public Set<String> getNames() {
        return resources.keySet();
    }

    public Resource get(String name) {
        return resources.get(name);
    }

    /** Builds {@link SubResources}. */
    public static final class Builder {
        private final Map<String, Resource> resources = new LinkedHashMap<>();

        private Builder() {
        }

        /**
         * Adds a sub-resource.
         *
         * @param path the relative path
         * @param resource the resource
         * @return this
         * @throws IllegalStateException if the path is already taken
         */
        public Builder put(String path, Resource resource) {
            if (resources.putIfAbsent(path, resource) != null) {
                throw new IllegalStateException("Sub-resource path '" + path + "' is declared twice");
            }
            return this;
        }

        public SubResources build() {
            return new SubResources(resources);
        }
    }
}
