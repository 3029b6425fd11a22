package org.braledex.openidm.metrics;

import org.braledex.monitoring.api.instrument.Counter;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.SimpleMeterRegistry;
import org.braledex.util.Action;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's {@link MetricsCollector}: timers and counters kept in a monitoring {@link MeterRegistry}, one meter
 * per name and tags.
 */
@Component(name = MetricsCollectorService.PID, service = MetricsCollector.class)
@ServiceDescription("OpenIDM metrics collector")
@ServiceVendor("BraleDex AS.")
public class MetricsCollectorService implements MetricsCollector {

    /** The component name. */
    public static final String PID = "org.braledex.openidm.metrics";

    private static final Logger logger = LoggerFactory.getLogger(MetricsCollectorService.class);

    /**
     * This instance has a null registry. Every method checks for that and skips recording.
     */
    private static final MetricsCollectorService NO_OP = new MetricsCollectorService(null);

    /**
     * start() returns the same shared object and close() does nothing, so it can be handed out any
     * number of times.
     */
    private static final Timer NO_OP_TIMER = new Timer() {
        @Override
        public Timer start() {
            return this;
        }

        @Override
        public void close() {
        }
    };

    /** Where the meters are kept; null for the collector that records nothing. */
    private final MeterRegistry meterRegistry;

    /** Creates the collector with a registry of its own. */
    public MetricsCollectorService() {
        this(new SimpleMeterRegistry());
    }

    private MetricsCollectorService(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    /**
     * Returns a collector that runs the timed work but records nothing, for code that runs without the service.
     *
     * @return the collector
     */
    public static MetricsCollector getNoOpMetricsCollector() {
        return NO_OP;
    }

    /**
     * {@inheritDoc} If the name and tags already belong to a counter, the work is not timed (metrics never fail
     * the work they measure).
     */
    @Override
    public Timer getTimer(Name name) {
        if (meterRegistry == null) {
            return NO_OP_TIMER;
        }
        try {
            // Registering fails with IllegalArgumentException when the name and tags are already
            // held by a meter of another kind.
            return new TimerImpl(name, meterRegistry);
        } catch (IllegalArgumentException e) {
            logger.warn("Metric {} is not a timer; not timed", name, e);
            return NO_OP_TIMER;
        }
    }

    /**
     * {@inheritDoc} If the name and tags already belong to a timer, nothing is counted.
     */
    @Override
    public void record(Name name) {
        if (meterRegistry == null) {
            return;
        }
        try {
            // register returns the existing counter for the same name and tags, so repeated calls
            // add to one count.
            Counter.builder(name.getName())
                    .hierarchicalName(name.getHierarchicalName())
                    .tags(name.getTags())
                    .register(meterRegistry)
                    .increment();
        } catch (IllegalArgumentException e) {
            logger.warn("Metric {} is not a counter; not counted", name, e);
        }
    }

    @Override
    public void time(Name name, Action action) {
        final Timer timer = getTimer(name).start();
        try {
            action.run();
        } catch (Exception e) {
            // The exception is passed on as it is, checked ones included. The finally block still
            // closes the timer, so failed runs are timed too.
            throw MetricsCollectorService.<RuntimeException>sneakyThrow(e);
        } finally {
            timer.close();
        }
    }

    @Override
    public <T> T time(Name name, java.util.function.Supplier<T> supplier) {
        // Adapts the plain supplier so both overloads share one timing path.
        return timeResult(name, supplier::get);
    }

    @Override
    public <T, E extends Exception> T time(Name name, TimedSupplier<T, E> supplier) throws E {
        return timeResult(name, supplier);
    }

    /** Times the supplier; a promise result is timed until it completes. */
    private <T, E extends Exception> T timeResult(Name name, TimedSupplier<T, E> supplier) throws E {
        final Timer timer = getTimer(name).start();
        // Stays true when the supplier throws, so the timer is closed for failures as well.
        boolean closeNow = true;
        try {
            final T result = supplier.call();
            // For a promise, closing waits until it completes, whether with a result or an
            // exception, and the finally block leaves the timer open.
            if (result instanceof Promise) {
                ((Promise<?, ?>) result).thenAlways(timer::close);
                closeNow = false;
            }
            return result;
        } finally {
            if (closeNow) {
                timer.close();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <X extends Throwable> RuntimeException sneakyThrow(Throwable e) throws X {
        throw (X) e;
    }
}
