// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.models;

import org.braledex.api.enums.CreateMode;

/**
 * A create operation.
 */
public final class Create extends Operation {

    private final CreateMode mode;

    private Create(Builder builder) {
        super(builder);
        this.mode = builder.mode;
    }

    public static Builder create() {
        return new Builder();
    }

    public CreateMode getMode() {
        return mode;
    }

    /** Builds a {@link Create}; the mode is needed. */
    public static final class Builder extends Operation.Builder<Builder> {
        private CreateMode mode;

        private Builder() {
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder mode(CreateMode mode) {
            this.mode = mode;
            return this;
        }

        public Create build() {
            if (mode == null) {
                throw new IllegalStateException("A create operation needs a mode");
            }
            return new Create(this);
        }
    }
}
