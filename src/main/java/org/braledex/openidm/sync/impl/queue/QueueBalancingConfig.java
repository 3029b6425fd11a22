package org.braledex.openidm.sync.impl.queue;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Config to define the lock balancing interval in seconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueueBalancingConfig {

    /**
     * 5 seconds, so balancing runs every five seconds unless configured otherwise.
     */
    private static final long DEFAULT_BALANCE_INTERVAL = 5L;

    /**
     * Balancing is on when the config omits it.
     */
    private boolean enabled = true;
    /**
     * Read from the balanceInterval key, in seconds. It is the delay between the end of one
     * balancing pass and the start of the next.
     */
    private long balanceInterval = DEFAULT_BALANCE_INTERVAL;

    public boolean isEnabled() {
        return enabled;
    }

    public long getBalanceInterval() {
        return balanceInterval;
    }

}
