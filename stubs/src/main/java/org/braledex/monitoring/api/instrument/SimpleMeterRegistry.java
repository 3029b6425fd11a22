// Stand-in for the maker's library org.braledex.monitoring: only the members this program calls.
package org.braledex.monitoring.api.instrument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * A registry that keeps its meters in memory.
 */
public final class SimpleMeterRegistry implements MeterRegistry {

    private final Map<Key, Meter> meters = new ConcurrentHashMap<>();

    @Override
    public Timer timer(String name, String hierarchicalName, Tags tags) {
        return register(name, tags, Timer.class, () -> new SimpleTimer(name, hierarchicalName, tags));
    }

    @Override
    public Counter counter(String name, String hierarchicalName, Tags tags) {
        return register(name, tags, Counter.class, () -> new SimpleCounter(name, hierarchicalName, tags));
    }

    @Override
    public Collection<Meter> getMeters() {
        return Collections.unmodifiableList(new ArrayList<>(meters.values()));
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
        private final String hierarchicalName;
        private final Tags tags;

        AbstractMeter(String name, String hierarchicalName, Tags tags) {
            this.name = name;
            this.hierarchicalName = hierarchicalName;
            this.tags = tags == null ? Tags.empty() : tags;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getHierarchicalName() {
            return hierarchicalName;
        }

        @Override
        public Tags getTags() {
            return tags;
        }
    }

    private static final class SimpleTimer extends AbstractMeter implements Timer {
        private final LongAdder count = new LongAdder();
        private final LongAdder totalNanos = new LongAdder();
        private final AtomicLong maxNanos = new AtomicLong();

        SimpleTimer(String name, String hierarchicalName, Tags tags) {
            super(name, hierarchicalName, tags);
        }

        @Override
        public void record(long amount, TimeUnit unit) {
            final long nanos = unit.toNanos(amount);
            if (nanos < 0) {
                return;
            }
            count.increment();
            totalNanos.add(nanos);
            maxNanos.accumulateAndGet(nanos, Math::max);
        }

        @Override
        public long count() {
            return count.sum();
        }

        @Override
        public double totalTime(TimeUnit unit) {
            return (double) totalNanos.sum() / TimeUnit.NANOSECONDS.convert(1, unit);
        }

        @Override
        public double max(TimeUnit unit) {
            return (double) maxNanos.get() / TimeUnit.NANOSECONDS.convert(1, unit);
        }

        @Override
        public String toString() {
            return "Timer[" + getName() + " " + getTags() + " count=" + count() + "]";
        }
    }

    private static final class SimpleCounter extends AbstractMeter implements Counter {
        private final LongAdder count = new LongAdder();

        SimpleCounter(String name, String hierarchicalName, Tags tags) {
            super(name, hierarchicalName, tags);
        }

        @Override
        public void increment() {
            count.increment();
        }

        @Override
        public void increment(long amount) {
            count.add(amount);
        }

        @Override
        public long count() {
            return count.sum();
        }

        @Override
        public String toString() {
            return "Counter[" + getName() + " " + getTags() + " count=" + count() + "]";
        }
    }
}
