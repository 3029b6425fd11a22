/*
 * Forwards each edge operation of an array relationship field, with its arguments unchanged, to
 * the EdgeCollectionInternals it was built with, and returns that call's promise or lets its
 * exception through. The handler keeps no state of its own, so every rule on edges lives in the
 * internals.
 */
package org.braledex.openidm.relationship;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * The vertex side of an array relationship field: hands each edge operation to the field's internals.
 */
class EdgeCollectionHandler implements EdgeHandler {

    /**
     * Fixed at construction. When an EdgeSingletonHandler builds this with EdgeSingletonInternals,
     * the calls below reach that subclass's overrides, so the same forwarding serves single-valued
     * fields.
     */
    private final EdgeCollectionInternals edgeInternals;

    EdgeCollectionHandler(EdgeCollectionInternals edgeInternals) {
        this.edgeInternals = edgeInternals;
    }

    @Override
    public Promise<ResourceResponse, ResourceException> createEdge(Context context, String resourceId,
            JsonValue edge) {
        return edgeInternals.createEdge(context, resourceId, edge);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> deleteEdge(Context context, String resourceId,
            JsonValue edge) {
        return edgeInternals.deleteEdge(context, resourceId, edge);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> updateEdge(Context context, String resourceId,
            String edgeId, JsonValue oldEdge, JsonValue newEdge) {
        return edgeInternals.updateEdge(context, resourceId, edgeId, oldEdge, newEdge);
    }

    @Override
    public Promise<JsonValue, ResourceException> readEdgeContainerState(Context context, String resourceId) {
        return edgeInternals.readEdgeContainerState(context, resourceId);
    }

    /**
     * Validation throws instead of returning a promise, so a ResourceException raised by the
     * internals reaches the caller directly.
     */
    @Override
    public void validateRelationshipField(Context context, JsonValue oldValue, JsonValue newValue,
            ResourcePath referrerId, boolean performDuplicateAssignmentCheck) throws ResourceException {
        edgeInternals.validateRelationshipField(context, oldValue, newValue, referrerId,
                performDuplicateAssignmentCheck);
    }
}
