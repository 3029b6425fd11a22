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
 * Signals that an edge has changed to only the edge's referenced vertex.
 */
class ReferencedVertexNotifier extends EdgeToVertexNotifierBase implements EdgeToVertexNotifier {

    /**
     * Only getReversePropertyName is used, since this notifier targets the referenced vertex's
     * field.
     */
    private final SchemaField relationshipSchema;

    /**
     * Constructor.
     *
     * @param edgeToVertexActionDispatch The {@link EdgeToVertexActionDispatch} collaborator instance to use for
     *                                   dispatching corrections to vertexes.
     * @param relationshipSchema The relationship schema of the vertexes.
     * @param resourceCollectionPaths Only dispatches corrections to resources having a {@code vertexPath} beginning
     *                                with one of these in {@code resourceCollectionPaths}.
     * @param grantorContextPopulation Populates the context with the information necessary to determine if a
     *                                 dispatch call will succeed, or get blocked by authorization.
     */
    ReferencedVertexNotifier(
            EdgeToVertexActionDispatch edgeToVertexActionDispatch,
            SchemaField relationshipSchema,
            Collection<ResourcePath> resourceCollectionPaths,
            ConditionalGrantorContextPopulation grantorContextPopulation) {
        // Dispatches happen only for referenced paths under these collection paths. An empty
        // collection disables this notifier entirely.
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
        // originVertexPath is ignored. The referenced vertex is told through its reverse property,
        // and only if its path matches a collection path.
        return dispatchEdgeCreationAction(
                context,
                referencedVertexPath,
                relationshipSchema.getReversePropertyName(),
                edgeId,
                VertexTarget.referenced);
    }

    @Override
    public Promise<ActionResponse, ResourceException> notifyEdgeDeletion(
            Context context, ResourcePath originVertexPath,
            ResourcePath referencedVertexPath,
            String edgeId) {
        // Only the referenced vertex is told of the deletion. A non-matching path returns the
        // empty response without dispatching.
        return dispatchEdgeDeletionAction(
                context,
                referencedVertexPath,
                relationshipSchema.getReversePropertyName(),
                edgeId,
                VertexTarget.referenced);
    }

    @Override
    public Promise<ActionResponse, ResourceException> notifyEdgeUpdate(
            Context context,
            ResourcePath originVertexPath,
            ResourcePath referencedVertexPath,
            String edgeId) {
        // Failures are logged and downgraded to the empty response, so the returned promise does
        // not fail from the dispatch.
        return dispatchEdgeUpdateAction(
                context,
                referencedVertexPath,
                relationshipSchema.getReversePropertyName(),
                edgeId,
                VertexTarget.referenced);
    }

}
