/*
 * Supplies response-processing functions for create, delete and update that return the response as
 * it arrived, wrapped in a promise. The context, container and pre-update edge state arguments are
 * never read.
 */
package org.braledex.openidm.relationship;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;

/**
 * Edge temporal constraints handler which performs no operations for the handled use cases.
 */
class NoOpEdgeTemporalConstraintsHandler implements EdgeTemporalConstraintsHandler {

    @Override
    public AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> handleTemporalConstraintsOnCreate(
            Context context, String resourceContainer) {
        // The function resolves to the same response object it was given, so callers can chain it
        // where a constraint-processing function is expected without changing the result.
        return (resourceResponse) -> resourceResponse.asPromise();
    }

    @Override
    public AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> handleTemporalConstraintsOnDelete(
            Context context, String resourceContainer) {
        return (resourceResponse) -> resourceResponse.asPromise();
    }

    @Override
    public AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> handleTemporalConstraintsOnUpdate(
            Context context, String resourceContainer, JsonValue preUpdateEdgeState) {
        return (resourceResponse) -> resourceResponse.asPromise();
    }
}
