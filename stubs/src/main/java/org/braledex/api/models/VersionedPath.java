// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.models;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.braledex.http.routing.Version;

/**
 * The resources of one path, by version.
 */
public final class VersionedPath {

    /** The version of a path that is not versioned. */
    public static final Version UNVERSIONED = Version.version(0, 0);

    private final Map<Version, Resource> resources;

    private VersionedPath(Map<Version, Resource> resources) {
        this.resources = Collections.unmodifiableMap(new LinkedHashMap<>(resources));
    }

    public static Builder versionedPath() {
        return new Builder();
    }

    public Set<Version> getVersions() {
        return resources.keySet();
    }

    public Resource get(Version version) {
        return resources.get(version);
    }

    /** Builds a {@link VersionedPath}. */
    public static final class Builder {
        private final Map<Version, Resource> resources = new LinkedHashMap<>();

        private Builder() {
        }

        /**
         * Adds the resource of a version.
         *
         * @param version the version, or {@link #UNVERSIONED}
         * @param resource the resource
         * @return this
         * @throws IllegalStateException if the version is already taken, or versioned and unversioned resources mix
         */
        public Builder put(Version version, Resource resource) {
            if (!resources.isEmpty()
                    && (UNVERSIONED.equals(version) || resources.containsKey(UNVERSIONED))) {
                throw new IllegalStateException("An unversioned resource must be the only one of its path");
            }
            if (resources.putIfAbsent(version, resource) != null) {
                throw new IllegalStateException("Version " + version + " is declared twice");
            }
            return this;
        }

        public VersionedPath build() {
            return new VersionedPath(resources);
        }
    }
}
