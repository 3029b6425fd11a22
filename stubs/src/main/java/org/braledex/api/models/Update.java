// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.models;

/**
 * A update operation.
 */
public final class Update extends Operation {

    private Update(Builder builder) {
        super(builder);
    }

    public static Builder update() {
        return new Builder();
    }

    /** Builds a {@link Update}. */
    public static final class Builder extends Operation.Builder<Builder> {
        private Builder() {
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Update build() {
            return new Update(this);
        }
    }
}
