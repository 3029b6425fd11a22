// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
    private final List<String> enumValues;
    private final String defaultValue;

    private Parameter(Builder b) {
        this.name = b.name;
        this.type = b.type;
        this.description = b.description;
        this.source = b.source;
        this.required = b.required;
        this.enumValues = Collections.unmodifiableList(new ArrayList<>(b.enumValues));
        this.defaultValue = b.defaultValue;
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

    public List<String> getEnumValues() {
        return enumValues;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /** Builds a {@link Parameter}; name, type and source are needed. */
    public static final class Builder {
        private String name;
        private String type;
        private String description;
        private ParameterSource source;
        private boolean required;
        private final List<String> enumValues = new ArrayList<>();
        private String defaultValue;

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

        public Builder enumValues(String... values) {
            enumValues.addAll(Arrays.asList(values));
            return this;
        }

        public Builder defaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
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
