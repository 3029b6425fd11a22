/*
 * Notifies both ends of an edge by running the base class's dispatch for the origin vertex first
 * and then, once that promise completes, for the referenced vertex. The origin step uses the
 * relationship field's own name and runs only when the OriginResourceContext reports that the
 * relationship endpoint was invoked. The referenced step uses the reverse property name and runs
 * only when the referenced path starts with one of the configured collection paths.
 */
package org.braledex.openidm.relationship.impl.notify;

import java.util.Collection;

import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.relationship.ConditionalGrantorContextPopulation;
import org.braledex.openidm.relationship.EdgeToVertexActionDispatch;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Signals that an edge has changed to both the edge's origin and referenced vertexes.
 */
class OriginAndReferencedVertexNotifier extends EdgeToVertexNotifierBase implements EdgeToVertexNotifier {

    /**
     * Supplies both field names used here: getName for the origin vertex's array and
     * getReversePropertyName for the referenced vertex's array.
     */
    private final SchemaField relationshipSchema;

    /**
     * Constructor.
     *
     * @param edgeToVertexActionDispatch The {@link EdgeToVertexActionDispatch} collaborator instance to use for
     *                                   dispatching corrections to vertexes.
     * @param relationshipSchema The relationship schema of the vertexes.
     * @param resourceCollectionPaths Only dispatches corrections to vertexes having a {@code vertexPath} beginning
     *                                with one of these in {@code resourceCollectionPaths}.
     * @param grantorContextPopulation Populates the context with the information necessary to determine if a
     *                                 dispatch call will succeed, or get blocked by authorization.
     */
    OriginAndReferencedVertexNotifier(
            EdgeToVertexActionDispatch edgeToVertexActionDispatch,
            SchemaField relationshipSchema,
            Collection<ResourcePath> resourceCollectionPaths,
            ConditionalGrantorContextPopulation grantorContextPopulation) {
        super(
                edgeToVertexActionDispatch,
                resourceCollectionPaths,
                grantorContextPopulation);
        this.relationshipSchema = relationshipSchema;
    }

    @Override
    public Promise<ActionResponse, ResourceException> notifyEdgeCreation(
            Context context,
            ResourcePath originVertexPath,
            ResourcePath referencedVertexPath,
            String edgeId) {
        // The base class logs any dispatch failure and replaces it with the empty response, so
        // thenAsync still runs the referenced step after an origin failure or a skipped origin.
        // The promise returned holds only the referenced step's response.
        return dispatchEdgeCreationAction(
                context,
                originVertexPath,
                relationshipSchema.getName(),
                edgeId,
                VertexTarget.origin)
                .thenAsync(actionResponse ->
                        dispatchEdgeCreationAction(
                                context,
                                referencedVertexPath,
                                relationshipSchema.getReversePropertyName(),
                                edgeId,
                                VertexTarget.referenced));
    }

    @Override
    public Promise<ActionResponse, ResourceException> notifyEdgeDeletion(
            Context context, ResourcePath originVertexPath,
            ResourcePath referencedVertexPath,
            String edgeId) {
        // Same two-step order as creation. An origin vertex that is skipped or fails does not stop
        // the referenced vertex from being told about the deletion.
        return dispatchEdgeDeletionAction(
                context,
                originVertexPath,
                relationshipSchema.getName(),
                edgeId,
                VertexTarget.origin)
                .thenAsync(actionResponse ->
                        dispatchEdgeDeletionAction(
                                context,
                                referencedVertexPath,
                                relationshipSchema.getReversePropertyName(),
                                edgeId,
                                VertexTarget.referenced));
    }

    @Override
    public Promise<ActionResponse, ResourceException> notifyEdgeUpdate(
            Context context,
            ResourcePath originVertexPath,
            ResourcePath referencedVertexPath,
            String edgeId) {
        // The update follows the same chain, and the origin step's response is discarded in favour
        // of the referenced step's result.
        return dispatchEdgeUpdateAction(
                context,
                originVertexPath,
                relationshipSchema.getName(),
                edgeId,
                VertexTarget.origin)
                .thenAsync(actionResponse ->
                        dispatchEdgeUpdateAction(
                                context,
                                referencedVertexPath,
                                relationshipSchema.getReversePropertyName(),
                                edgeId,
                                VertexTarget.referenced));
    }

}
