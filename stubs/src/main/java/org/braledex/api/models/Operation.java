// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What every operation of a resource has: a description and the errors it may answer with.
 */
public abstract class Operation {

    private final String description;
    private final List<ApiError> errors;

    protected Operation(Builder<?> builder) {
        this.description = builder.description;
        this.errors = Collections.unmodifiableList(new ArrayList<>(builder.errors));
    }

    public String getDescription() {
        return description;
    }

    public List<ApiError> getErrors() {
        return errors;
    }

    /**
     * The shared part of operation builders.
     *
     * @param <B> the concrete builder, returned by the chainable methods
     */
    public abstract static class Builder<B extends Builder<B>> {
        private String description;
        private final List<ApiError> errors = new ArrayList<>();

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
    }
}
