package org.braledex.openidm.relationship;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;

/**
 * Provides handlers for processing temporal constraints on edges.
 *
 */
public interface EdgeTemporalConstraintsHandler {

    /**
     * Handle the {@link AugmentedRelationshipService.RequestType#create} request, specifically processing
     * temporal constraints on the newly created edge.
     *
     * @param context the context to use for invocation.
     * @param resourceContainer the path to the origin resources traverser for this request.
     * @return the response processing function for create requests.
     */
    AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> handleTemporalConstraintsOnCreate(
            Context context, String resourceContainer);

    /**
     * Handle the {@link AugmentedRelationshipService.RequestType#delete} request, specifically processing
     * temporal constraints on the deleted edge.
     *
     * @param context the context to use for invocation.
     * @param resourceContainer the path to the origin resources traverser for this request.
     * @return the response processing function for delete requests.
     */
    AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> handleTemporalConstraintsOnDelete(
            Context context, String resourceContainer);

    /**
     * Handle the {@link AugmentedRelationshipService.RequestType#update} request, specifically processing
     * temporal constraints on the updated edge.
     *
     * @param context the context to use for invocation.
     * @param resourceContainer the path to the origin resources traverser for this request.
     * @param preUpdateEdgeState the pre update state of the edge.
     * @return the response processing function for update requests.
     */
    AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> handleTemporalConstraintsOnUpdate(
            Context context, String resourceContainer, JsonValue preUpdateEdgeState);
}
