// Stand-in for the maker's library org.braledex.api: only the members this program calls.
package org.braledex.api.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A resource at one path and version: its schema and the operations it supports, its collection items and
 * its sub-resources.
 */
public final class Resource {

    private final String title;
    private final Schema resourceSchema;
    private final boolean mvccSupported;
    private final Create create;
    private final Read read;
    private final Update update;
    private final Delete delete;
    private final Patch patch;
    private final List<Action> actions;
    private final List<Query> queries;
    private final Items items;
    private final SubResources subresources;
    private final List<Parameter> parameters;

    private Resource(Builder b) {
        this.title = b.title;
        this.resourceSchema = b.resourceSchema;
        this.mvccSupported = b.mvccSupported;
        this.create = b.create;
        this.read = b.read;
        this.update = b.update;
        this.delete = b.delete;
        this.patch = b.patch;
        this.actions = Collections.unmodifiableList(new ArrayList<>(b.actions));
        this.queries = Collections.unmodifiableList(new ArrayList<>(b.queries));
        this.items = b.items;
        this.subresources = b.subresources;
        this.parameters = Collections.unmodifiableList(new ArrayList<>(b.parameters));
    }

    public static Builder resource() {
        return new Builder();
    }

    public String getTitle() {
        return title;
    }

    public Schema getResourceSchema() {
        return resourceSchema;
    }

    public boolean isMvccSupported() {
        return mvccSupported;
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

    public List<Action> getActions() {
        return actions;
    }

    public List<Query> getQueries() {
        return queries;
    }

    public Items getItems() {
        return items;
    }

    public SubResources getSubresources() {
        return subresources;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    /** Builds a {@link Resource}; whether MVCC is supported must be said. */
    public static final class Builder {
        private String title;
        private String description;
        private Schema resourceSchema;
        private Boolean mvccSupportedGiven;
        private boolean mvccSupported;
        private Create create;
        private Read read;
        private Update update;
        private Delete delete;
        private Patch patch;
        private final List<Action> actions = new ArrayList<>();
        private final List<Query> queries = new ArrayList<>();
        private Items items;
        private SubResources subresources;
        private final List<Parameter> parameters = new ArrayList<>();

        private Builder() {
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder resourceSchema(Schema resourceSchema) {
            this.resourceSchema = resourceSchema;
            return this;
        }

        public Builder mvccSupported(boolean mvccSupported) {
            this.mvccSupported = mvccSupported;
            this.mvccSupportedGiven = Boolean.TRUE;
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

        public Builder action(Action action) {
            actions.add(action);
            return this;
        }

        public Builder query(Query query) {
            queries.add(query);
            return this;
        }

        public Builder items(Items items) {
            this.items = items;
            return this;
        }

        public Builder subresources(SubResources subresources) {
            this.subresources = subresources;
            return this;
        }

        public Builder parameter(Parameter parameter) {
            parameters.add(parameter);
            return this;
        }

        public Resource build() {
            if (mvccSupportedGiven == null) {
                throw new IllegalStateException("A resource must say whether it supports MVCC");
            }
            final List<String> names = new ArrayList<>();
            for (Action action : actions) {
                if (names.contains(action.getName())) {
                    throw new IllegalStateException("Action '" + action.getName() + "' is declared twice");
                }
                names.add(action.getName());
            }
            return new Resource(this);
        }
    }
}
