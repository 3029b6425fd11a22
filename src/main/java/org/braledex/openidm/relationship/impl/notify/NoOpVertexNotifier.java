/*
 * Implements every notification as a no-op that returns an already-completed promise holding the
 * shared empty action response. The factory returns it when a relationship field notifies neither
 * vertex, so callers can chain on the result in the same way whichever notifier they were given.
 */
package org.braledex.openidm.relationship.impl.notify;

import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * A {@link EdgeToVertexNotifier} implementation that notifies no vertex.
 */
class NoOpVertexNotifier implements EdgeToVertexNotifier {

    @Override
    public Promise<ActionResponse, ResourceException> notifyEdgeCreation(
            Context context,
            ResourcePath originVertexPath,
            ResourcePath referencedVertexPath,
            String edgeId) {
        // The promise is already resolved, so any thenAsync chained by the caller proceeds
        // straight away without a remote call.
        return Promises.newResultPromise(EMPTY_ACTION_RESPONSE);
    }

    @Override
    public Promise<ActionResponse, ResourceException> notifyEdgeDeletion(
            Context context, ResourcePath originVertexPath,
            ResourcePath referencedVertexPath,
            String edgeId) {
        return Promises.newResultPromise(EMPTY_ACTION_RESPONSE);
    }

    @Override
    public Promise<ActionResponse, ResourceException> notifyEdgeUpdate(
            Context context,
            ResourcePath originVertexPath,
            ResourcePath referencedVertexPath,
            String edgeId) {
        return Promises.newResultPromise(EMPTY_ACTION_RESPONSE);
    }

}
