/*
 * Callback that turns a synchronization event into a JSON result, or throws
 * SynchronizationException.
 */
package org.braledex.openidm.sync;

import org.braledex.json.JsonValue;

@FunctionalInterface
public interface HandleSyncEvent {

    JsonValue handleSynchronizationEvent(SynchronizationEvent event) throws SynchronizationException;
}
