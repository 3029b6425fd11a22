// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.models;

/**
 * A read operation.
 */
public final class Read extends Operation {

    private Read(Builder builder) {
        super(builder);
    }

    public static Builder read() {
        return new Builder();
    }

    /** Builds a {@link Read}. */
    public static final class Builder extends Operation.Builder<Builder> {
        private Builder() {
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Read build() {
            return new Read(this);
        }
    }
}
