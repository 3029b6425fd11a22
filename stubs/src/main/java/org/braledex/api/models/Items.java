// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.models;

/**
 * The items of a collection resource: the path parameter naming an item and the operations an item supports.
 */
public final class Items {

    private final Parameter pathParameter;
    private final Create create;
    private final Read read;
    private final Update update;
    private final Delete delete;
    private final Patch patch;

    private Items(Builder b) {
        this.pathParameter = b.pathParameter;
        this.create = b.create;
        this.read = b.read;
        this.update = b.update;
        this.delete = b.delete;
        this.patch = b.patch;
    }

    public static Builder items() {
        return new Builder();
    }

    /** @return the path parameter naming an item, or {@code null} for the default ({@code id}) */
    public Parameter getPathParameter() {
        return pathParameter;
    }

    public Create getCreate() {
        return create;
    }

    public Read getRead() {
        return read;
    }

    public Update getUpdate() {
        return update;
    }

    public Delete getDelete() {
        return delete;
    }

    public Patch getPatch() {
        return patch;
    }

    /** Builds {@link Items}. */
    public static final class Builder {
        private Parameter pathParameter;
        private Create create;
        private Read read;
        private Update update;
        private Delete delete;
        private Patch patch;

        private Builder() {
        }

        public Builder pathParameter(Parameter pathParameter) {
            this.pathParameter = pathParameter;
            return this;
        }

        public Builder create(Create create) {
            this.create = create;
            return this;
        }

        public Builder read(Read read) {
            this.read = read;
            return this;
        }

        public Builder update(Update update) {
            this.update = update;
            return this;
        }

        public Builder delete(Delete delete) {
            this.delete = delete;
            return this;
        }

        public Builder patch(Patch patch) {
            this.patch = patch;
            return this;
        }

        public Items build() {
            return new Items(this);
        }
    }
}
