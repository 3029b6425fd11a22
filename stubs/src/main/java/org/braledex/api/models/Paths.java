// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.models;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The paths of an API, each with its versioned resources.
 */
public final class Paths {

    private final Map<String, VersionedPath> paths;

    private Paths(Map<String, VersionedPath> paths) {
        this.paths = Collections.unmodifiableMap(new LinkedHashMap<>(paths));
    }

    public static Builder paths() {
        return new Builder();
    }

    public Set<String> getNames() {
        return paths.keySet();
    }

    public VersionedPath get(String name) {
        return paths.get(name);
    }

    /** Builds {@link Paths}. */
    public static final class Builder {
        private final Map<String, VersionedPath> paths = new LinkedHashMap<>();

        private Builder() {
        }

        /**
         * Adds a path; a path given again replaces the earlier one.
         *
         * @param path the path
         * @param versionedPath its resources
         * @return this
         */
        public Builder put(String path, VersionedPath versionedPath) {
            paths.put(path, versionedPath);
            return this;
        }

        public Paths build() {
            return new Paths(paths);
        }
    }
}
