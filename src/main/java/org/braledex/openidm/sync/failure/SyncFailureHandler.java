package org.braledex.openidm.sync.failure;

import org.braledex.openidm.sync.SynchronizationException;
import org.braledex.services.context.Context;

/**
 * Deals with a queued synchronization event whose sync failed.
 */
public interface SyncFailureHandler {

    /**
     * Returns normally when the failure is dealt with, so the event is discarded.
     *
     * @throws SyncHandlerException when the event is to be retried
     */
    void invoke(Context context, SyncFailure failure, SynchronizationException cause) throws SyncHandlerException;
}
