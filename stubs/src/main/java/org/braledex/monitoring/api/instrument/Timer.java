// Stand-in for the maker's library org.braledex.monitoring: only the members this program calls.
package org.braledex.monitoring.api.instrument;

import java.util.concurrent.TimeUnit;

/**
 * Records how long things take.
 */
public interface Timer extends Meter {

    /**
     * Records a duration.
     *
     * @param amount the amount
     * @param unit its unit
     */
    void record(long amount, TimeUnit unit);

    /**
     * Starts the description of a timer.
     *
     * @param name the name
     * @return the builder
     */
    static Builder builder(String name) {
        return new Builder(name);
    }

    /**
     * Starts timing.
     *
     * @param clock the clock
     * @return the running sample
     */
    static Sample start(Clock clock) {
        return new Sample(clock);
    }

    /** A running measurement, recorded into a timer when stopped. */
    final class Sample {
        private final Clock clock;
        private final long startTime;

        private Sample(Clock clock) {
            this.clock = clock;
            this.startTime = clock.monotonicTime();
        }

        /**
         * Records the time since the sample started.
         *
         * @param timer the timer to record into
         * @return the duration in nanoseconds
         */
        public long stop(Timer timer) {
            final long duration = clock.monotonicTime() - startTime;
            timer.record(duration, TimeUnit.NANOSECONDS);
            return duration;
        }
    }

    /** Describes a timer and registers it. */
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
         * Returns the registry's timer of this name and tags, made if it does not exist yet.
         *
         * @param registry the registry
         * @return the timer
         */
        public Timer register(MeterRegistry registry) {
            return registry.timer(name, hierarchicalName, tags);
        }
    }
}
