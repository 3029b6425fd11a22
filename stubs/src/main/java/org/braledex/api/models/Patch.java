// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.braledex.api.enums.PatchOperation;

/**
 * A patch operation, with the patch operation kinds it accepts.
 */
public final class Patch extends Operation {

    private final List<PatchOperation> operations;

    private Patch(Builder builder) {
        super(builder);
        this.operations = Collections.unmodifiableList(new ArrayList<>(builder.operations));
    }

    public static Builder patch() {
        return new Builder();
    }

    public List<PatchOperation> getOperations() {
        return operations;
    }

    /** Builds a {@link Patch}; at least one patch operation kind is needed. */
    public static final class Builder extends Operation.Builder<Builder> {
        private final List<PatchOperation> operations = new ArrayList<>();

        private Builder() {
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder operations(PatchOperation... operations) {
            this.operations.addAll(Arrays.asList(operations));
            return this;
        }

        public Patch build() {
            if (operations.isEmpty()) {
                throw new IllegalStateException("A patch operation needs at least one supported operation");
            }
            return new Patch(this);
        }
    }
}
