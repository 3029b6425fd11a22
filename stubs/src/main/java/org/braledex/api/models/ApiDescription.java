// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.models;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The description of an API: its id and version, its paths, and the errors it defines for others to reference.
 */
public final class ApiDescription {

    private final String id;
    private final String version;
    private final String description;
    private final Paths paths;
    private final Map<String, ApiError> errors;

    private ApiDescription(Builder b) {
        this.id = b.id;
        this.version = b.version;
        this.description = b.description;
        this.paths = b.paths;
        this.errors = Collections.unmodifiableMap(new LinkedHashMap<>(b.errors));
    }

    public static Builder apiDescription() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    /** @return the paths, or {@code null} for a description that only defines errors */
    public Paths getPaths() {
        return paths;
    }

    /** @return the errors this description defines, by name */
    public Map<String, ApiError> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return id + " " + version;
    }

    /** Builds an {@link ApiDescription}; id and version are needed. */
    public static final class Builder {
        private String id;
        private String version;
        private String description;
        private Paths paths;
        private final Map<String, ApiError> errors = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder paths(Paths paths) {
            this.paths = paths;
            return this;
        }

        /**
         * Defines an error that other descriptions reference as {@code <id>#/errors/<name>}.
         *
         * @param name the error name
         * @param error the error
         * @return this
         */
        public Builder error(String name, ApiError error) {
            errors.put(name, error);
            return this;
        }

        public ApiDescription build() {
            if (id == null || id.isEmpty() || version == null || version.isEmpty()) {
                throw new IllegalStateException("An API description needs an id and a version");
            }
            return new ApiDescription(this);
        }
    }
}
