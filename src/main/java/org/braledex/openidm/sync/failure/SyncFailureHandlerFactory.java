package org.braledex.openidm.sync.failure;

import org.braledex.json.JsonValue;

/**
 * Builds the failure handler of a mapping from its {@code queuedSync} configuration.
 */
public interface SyncFailureHandlerFactory {

    /**
     * Each call builds a new handler, with its own retry counts.
     */
    SyncFailureHandler create(JsonValue queuedSyncConfig);
}
