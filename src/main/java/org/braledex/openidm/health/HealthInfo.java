package org.braledex.openidm.health;

import org.braledex.json.JsonValue;

/**
 * The server's health, as answered by {@code info/ping}.
 */
public interface HealthInfo {

    /**
     * Returns the server's current state.
     *
     * @return an object {@code {"state": ..., "shortDesc": ...}}, where state is one of {@code STARTING},
     *         {@code ACTIVE_READY}, {@code ACTIVE_NOT_READY} and {@code STOPPING}, and shortDesc says why
     */
    JsonValue getHealthInfo();
}
