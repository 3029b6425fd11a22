// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.models;

/**
 * An action operation: a named request with its own request and response schemas.
 */
public final class Action extends Operation {

    private final String name;
    private final Schema request;
    private final Schema response;

    private Action(Builder builder) {
        super(builder);
        this.name = builder.name;
        this.request = builder.request;
        this.response = builder.response;
    }

    public static Builder action() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    /** @return the request schema, or {@code null} */
    public Schema getRequest() {
        return request;
    }

    /** @return the response schema, or {@code null} */
    public Schema getResponse() {
        return response;
    }

    /** Builds an {@link Action}; the name is needed. */
    public static final class Builder extends Operation.Builder<Builder> {
        private String name;
        private Schema request;
        private Schema response;

        private Builder() {
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder request(Schema request) {
            this.request = request;
            return this;
        }

        public Builder response(Schema response) {
            this.response = response;
            return this;
        }

        public Action build() {
            if (name == null || name.isEmpty()) {
                throw new IllegalStateException("An action needs a name");
            }
            return new Action(this);
        }
    }
}
