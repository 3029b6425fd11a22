// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.models;

import org.braledex.api.enums.ParameterSource;

/**
 * A request parameter: a path segment or an additional parameter.
 */
public final class Parameter {

    private final String name;
    private final String type;
    private final String description;
    private final ParameterSource source;
    private final boolean required;

    private Parameter(Builder b) {
        this.name = b.name;
        this.type = b.type;
        this.description = b.description;
        this.source = b.source;
        this.required = b.required;
    }

    public static Builder parameter() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public ParameterSource getSource() {
        return source;
    }

    public boolean isRequired() {
        return required;
    }

    /** Builds a {@link Parameter}; name, type and source are needed. */
    public static final class Builder {
        private String name;
        private String type;
        private String description;
        private ParameterSource source;
        private boolean required;

        private Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder source(ParameterSource source) {
            this.source = source;
            return this;
        }

        public Builder required(boolean required) {
            this.required = required;
            return this;
        }

        public Parameter build() {
            if (name == null || type == null || source == null) {
                throw new IllegalStateException("A parameter needs a name, a type and a source");
            }
            if (source == ParameterSource.PATH && !required) {
                throw new IllegalStateException("Path parameter '" + name + "' must be required");
            }
            return new Parameter(this);
        }
    }
}
