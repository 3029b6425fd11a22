// Stand-in for the maker's library org.braledex.monitoring: only the members this program calls.
package org.braledex.monitoring.api.instrument;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

/**
 * A registry that keeps its meters in memory.
 */
public final class SimpleMeterRegistry implements MeterRegistry {

    private final Map<Key, Meter> meters = new ConcurrentHashMap<>();

    @Override
    public Timer timer(String name, String hierarchicalName, Tags tags) {
        return register(name, tags, Timer.class, () -> new SimpleTimer(name, tags));
    }

    @Override
    public Counter counter(String name, String hierarchicalName, Tags tags) {
        return register(name, tags, Counter.class, () -> new SimpleCounter(name, tags));
    }

    private <M extends Meter> M register(String name, Tags tags, Class<M> kind,
            java.util.function.Supplier<M> factory) {
        final Meter meter = meters.computeIfAbsent(new Key(name, tags == null ? Tags.empty() : tags),
                key -> factory.get());
        if (!kind.isInstance(meter)) {
            throw new IllegalArgumentException("Meter " + name + " " + tags + " is not a " + kind.getSimpleName());
        }
        return kind.cast(meter);
    }

    private static final class Key {
        private final String name;
        private final Tags tags;

        Key(String name, Tags tags) {
            this.name = Objects.requireNonNull(name, "name");
            this.tags = tags;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && name.equals(((Key) o).name) && tags.equals(((Key) o).tags);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, tags);
        }
    }

    private abstract static class AbstractMeter implements Meter {
        private final String name;
        private final Tags tags;

        AbstractMeter(String name, Tags tags) {
            this.name = name;
            this.tags = tags == null ? Tags.empty() : tags;
        }

        String getName() {
            return name;
        }

        Tags getTags() {
            return tags;
        }
    }

    private static final class SimpleTimer extends AbstractMeter implements Timer {
        private final LongAdder count = new LongAdder();

        SimpleTimer(String name, Tags tags) {
            super(name, tags);
        }

        @Override
        public void record(long amount, TimeUnit unit) {
            final long nanos = unit.toNanos(amount);
            if (nanos < 0) {
                return;
            }
            count.increment();
        }

        @Override
        public String toString() {
            return "Timer[" + getName() + " " + getTags() + " count=" + count.sum() + "]";
        }
    }

    private static final class SimpleCounter extends AbstractMeter implements Counter {
        private final LongAdder count = new LongAdder();

        SimpleCounter(String name, Tags tags) {
            super(name, tags);
        }

        @Override
        public void increment() {
            count.increment();
        }

        @Override
        public String toString() {
            return "Counter[" + getName() + " " + getTags() + " count=" + count.sum() + "]";
        }
    }
}
