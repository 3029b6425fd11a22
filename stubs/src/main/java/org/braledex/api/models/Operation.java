// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.braledex.api.enums.Stability;

/**
 * What every operation of a resource has: a description, the errors it may answer with and its parameters.
 */
public abstract class Operation {

    private final String description;
    private final List<ApiError> errors;
    private final List<Parameter> parameters;
    private final Stability stability;

    protected Operation(Builder<?> builder) {
        this.description = builder.description;
        this.errors = Collections.unmodifiableList(new ArrayList<>(builder.errors));
        this.parameters = Collections.unmodifiableList(new ArrayList<>(builder.parameters));
        this.stability = builder.stability;
    }

    public String getDescription() {
        return description;
    }

    public List<ApiError> getErrors() {
        return errors;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public Stability getStability() {
        return stability;
    }

    /**
     * The shared part of operation builders.
     *
     * @param <B> the concrete builder, returned by the chainable methods
     */
    public abstract static class Builder<B extends Builder<B>> {
        private String description;
        private final List<ApiError> errors = new ArrayList<>();
        private final List<Parameter> parameters = new ArrayList<>();
        private Stability stability = Stability.STABLE;

        protected Builder() {
        }

        protected abstract B self();

        public B description(String description) {
            this.description = description;
            return self();
        }

        public B error(ApiError error) {
            errors.add(error);
            return self();
        }

        public B errors(List<ApiError> errors) {
            this.errors.addAll(errors);
            return self();
        }

        public B parameter(Parameter parameter) {
            parameters.add(parameter);
            return self();
        }

        public B parameters(List<Parameter> parameters) {
            this.parameters.addAll(parameters);
            return self();
        }

        public B stability(Stability stability) {
            this.stability = stability;
            return self();
        }
    }
}
