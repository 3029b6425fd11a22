package org.braledex.openidm.relationship.impl.notify;

import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.relationship.ConditionalGrantorContextPopulation;
import org.braledex.openidm.relationship.EdgeToVertexActionDispatch;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Signals that an edge has changed to only the edge's origin vertex.
 */
class OriginVertexNotifier extends EdgeToVertexNotifierBase implements EdgeToVertexNotifier {

    /**
     * Only getName is used, since this notifier only targets the origin's relationship field.
     */
    private final SchemaField relationshipSchema;

    /**
     * Constructor.
     *
     * @param edgeToVertexActionDispatch The {@link EdgeToVertexActionDispatch} collaborator instance to use for
     *                                   dispatching corrections to vertexes.
     * @param relationshipSchema The relationship schema of the vertexes.
     * @param grantorContextPopulation Populates the context with the information necessary to determine if a
     *                                 dispatch call will succeed, or get blocked by authorization.
     */
    OriginVertexNotifier(
            EdgeToVertexActionDispatch edgeToVertexActionDispatch,
            SchemaField relationshipSchema,
            ConditionalGrantorContextPopulation grantorContextPopulation) {
        // Uses the constructor without collection paths. Any referenced-target dispatch through
        // the base would always be skipped.
        super(
                edgeToVertexActionDispatch,
                grantorContextPopulation);
        this.relationshipSchema = relationshipSchema;
    }

    @Override
    public Promise<ActionResponse, ResourceException> notifyEdgeCreation(
            Context context,
            ResourcePath originVertexPath,
            ResourcePath referencedVertexPath,
            String edgeId) {
        // referencedVertexPath is ignored. The dispatch happens only if the context shows the
        // relationship endpoint was invoked.
        return dispatchEdgeCreationAction(
                context,
                originVertexPath,
                relationshipSchema.getName(),
                edgeId,
                VertexTarget.origin);
    }

    @Override
    public Promise<ActionResponse, ResourceException> notifyEdgeDeletion(
            Context context, ResourcePath originVertexPath,
            ResourcePath referencedVertexPath,
            String edgeId) {
        // Only the origin is told of the deletion, through the relationship field's own name.
        return dispatchEdgeDeletionAction(
                context,
                originVertexPath,
                relationshipSchema.getName(),
                edgeId,
                VertexTarget.origin);
    }

    @Override
    public Promise<ActionResponse, ResourceException> notifyEdgeUpdate(
            Context context,
            ResourcePath originVertexPath,
            ResourcePath referencedVertexPath,
            String edgeId) {
        // A skipped or failed dispatch still yields the empty response.
        return dispatchEdgeUpdateAction(
                context,
                originVertexPath,
                relationshipSchema.getName(),
                edgeId,
                VertexTarget.origin);
    }

}
