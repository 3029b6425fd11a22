// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.models;

/**
 * A delete operation.
 */
public final class Delete extends Operation {

    private Delete(Builder builder) {
        super(builder);
    }

    public static Builder delete() {
        return new Builder();
    }

    /** Builds a {@link Delete}. */
    public static final class Builder extends Operation.Builder<Builder> {
        private Builder() {
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Delete build() {
            return new Delete(this);
        }
    }
}
