/*
 * Adapts a registry timer to this package's Timer: the constructor registers it under the name's
 * tags, start() opens a system-clock sample, and close() stops that sample into the timer.
 */
package org.braledex.openidm.metrics;

import org.braledex.monitoring.api.instrument.Clock;
import org.braledex.monitoring.api.instrument.MeterRegistry;

class TimerImpl implements Timer {

    private final org.braledex.monitoring.api.instrument.Timer timer;
    private org.braledex.monitoring.api.instrument.Timer.Sample sample;

    TimerImpl(Name name, MeterRegistry meterRegistry) {
        this.timer = org.braledex.monitoring.api.instrument.Timer.builder(name.getName())
                .hierarchicalName(name.getHierarchicalName())
                .tags(name.getTags())
                .register(meterRegistry);
    }

    @Override
    public Timer start() {
        this.sample = org.braledex.monitoring.api.instrument.Timer.start(Clock.SYSTEM);
        return this;
    }

    @Override
    public void close() {
        // Calling close() without a prior start() records nothing.
        if (null != sample) {
            sample.stop(timer);
        }
    }
}
