// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.models;

/**
 * An error an operation can answer with: either given in place (code and description) or by reference.
 */
public final class ApiError {

    private final Integer code;
    private final String description;
    private final Reference reference;

    private ApiError(Integer code, String description, Reference reference) {
        this.code = code;
        this.description = description;
        this.reference = reference;
    }

    public static Builder apiError() {
        return new Builder();
    }

    /** @return the HTTP status code, or {@code null} for a reference */
    public Integer getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /** @return the reference, or {@code null} for an error given in place */
    public Reference getReference() {
        return reference;
    }

    @Override
    public String toString() {
        return reference != null ? reference.toString() : code + " " + description;
    }

    /** Builds an {@link ApiError}. */
    public static final class Builder {
        private Integer code;
        private String description;
        private Reference reference;

        private Builder() {
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder reference(Reference reference) {
            this.reference = reference;
            return this;
        }

        public ApiError build() {
            if (reference == null && (code == null || description == null)) {
                throw new IllegalStateException("An error needs a reference, or a code and a description");
            }
            if (reference != null && (code != null || description != null)) {
                throw new IllegalStateException("An error is either a reference or a code and a description");
            }
            return new ApiError(code, description, reference);
        }
    }
}
