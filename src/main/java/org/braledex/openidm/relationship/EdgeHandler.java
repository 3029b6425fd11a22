/*
 * Declares the operations for one relationship field: creating, deleting and updating an edge of a
 * given resource, reading all of its edges, and validating a change to the field's value.
 */
package org.braledex.openidm.relationship;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

public interface EdgeHandler {
    Promise<ResourceResponse, ResourceException> createEdge(Context context,
            String resourceId,
            JsonValue edge);

    Promise<ResourceResponse, ResourceException> deleteEdge(Context context,
            String resourceId,
            JsonValue edge);

    /**
     * Takes the edge id together with both the old and the new edge state.
     */
    Promise<ResourceResponse, ResourceException> updateEdge(Context context,
            String resourceId,
            String edgeId,
            JsonValue oldEdge,
            JsonValue newEdge);

    Promise<JsonValue, ResourceException> readEdgeContainerState(Context context, String resourceId);

    /**
     * Unlike the other methods, it reports problems by throwing a ResourceException rather than
     * through a promise.
     */
    void validateRelationshipField(Context context, JsonValue oldValue, JsonValue newValue, ResourcePath referrerId, boolean performDuplicateAssignmentCheck) throws ResourceException;
}
