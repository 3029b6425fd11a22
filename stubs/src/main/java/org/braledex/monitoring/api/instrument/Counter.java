// Stand-in for the maker's library org.braledex.monitoring: only the members this program calls.
package org.braledex.monitoring.api.instrument;

/**
 * Counts events.
 */
public interface Counter extends Meter {

    /** Adds one. */
    void increment();

    /**
     * Starts the description of a counter.
     *
     * @param name the name
     * @return the builder
     */
    static Builder builder(String name) {
        return new Builder(name);
    }

    /** Describes a counter and registers it. */
    final class Builder {
        private final String name;
        private String hierarchicalName;
        private Tags tags = Tags.empty();

        private Builder(String name) {
            this.name = name;
        }

        public Builder hierarchicalName(String hierarchicalName) {
            this.hierarchicalName = hierarchicalName;
            return this;
        }

        public Builder tags(Iterable<Tag> tags) {
            this.tags = this.tags.and(tags);
            return this;
        }

        /**
         * Returns the registry's counter of this name and tags, made if it does not exist yet.
         *
         * @param registry the registry
         * @return the counter
         */
        public Counter register(MeterRegistry registry) {
            return registry.counter(name, hierarchicalName, tags);
        }
    }
}
