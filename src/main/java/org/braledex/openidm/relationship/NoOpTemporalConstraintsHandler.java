/*
 * Hands back, for each temporal-constraint hook, a result handler that ignores the response, so
 * creating, updating or deleting an edge of such a field schedules and deletes no jobs.
 */
package org.braledex.openidm.relationship;

import java.util.function.Function;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.services.context.Context;
import org.braledex.util.promise.ResultHandler;

/**
 * The handler of a relationship field whose grant temporal constraints are not enforced: it schedules nothing.
 */
class NoOpTemporalConstraintsHandler implements TemporalConstraintsHandler {

    @Override
    public ResultHandler<ResourceResponse> handleTemporalConstraintsOnCreate(Context context,
            Function<String, ResourcePath> originVertexPathFunction) {
        // Each handler holds no state and does nothing, so callers may chain it onto any edge
        // operation's promise as they would a scheduling handler.
        return response -> { };
    }

    @Override
    public ResultHandler<ResourceResponse> handleTemporalConstraintsOnDelete(Context context) {
        return response -> { };
    }

    @Override
    public ResultHandler<ResourceResponse> handleTemporalConstraintsOnUpdate(Context context,
            Function<String, ResourcePath> originVertexPathFunction, JsonValue preUpdateEdgeState) {
        return response -> { };
    }
}
