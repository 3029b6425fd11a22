package org.braledex.openidm.relationship;

import java.util.function.Function;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.services.context.Context;
import org.braledex.util.promise.ResultHandler;

/**
 * Keeps the scheduled jobs of the temporal constraints of an edge in step with the edge: run on the response of
 * the edge's create, delete and update.
 */
interface TemporalConstraintsHandler {

    /**
     * Each method returns a handler for the response of the edge operation, so jobs change only
     * once that operation has produced a result.
     */
    ResultHandler<ResourceResponse> handleTemporalConstraintsOnCreate(Context context,
            Function<String, ResourcePath> originVertexPathFunction);

    ResultHandler<ResourceResponse> handleTemporalConstraintsOnDelete(Context context);

    /**
     * The pre-update edge state is passed separately because the response holds only the edge
     * after the update.
     */
    ResultHandler<ResourceResponse> handleTemporalConstraintsOnUpdate(Context context,
            Function<String, ResourcePath> originVertexPathFunction, JsonValue preUpdateEdgeState);
}
