/*
 * Queue recovery settings bound from JSON, ignoring unknown keys. Recovery is enabled by default
 * and runs every 300 seconds.
 */
package org.braledex.openidm.sync.impl.queue;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Config to define the recovery interval in seconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueueRecoveryConfig {

    private static final long DEFAULT_RECOVERY_INTERVAL = 300L;

    private boolean enabled = true;
    private long recoveryInterval = DEFAULT_RECOVERY_INTERVAL;

    public boolean isEnabled() {
        return enabled;
    }

    public long getRecoveryInterval() {
        return recoveryInterval;
    }

}
