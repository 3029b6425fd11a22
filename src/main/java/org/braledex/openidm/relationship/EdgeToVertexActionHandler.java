package org.braledex.openidm.relationship;

import java.util.Set;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * A class that allows an edge to inform a vertex that one of its hosting relationship properties has been mutated.
 *
 * The current vertex state is read both through the managed object path and through the repo path; the repo state
 * is treated as the old state and the managed state as the new state of the vertex. The resulting changes are then
 * propagated to the neighbouring vertices.
 */
public class EdgeToVertexActionHandler {

    private static final String EDGE_TO_VERTEX = "edge-to-vertex";
    private static final JsonValue EMPTY_JSON_VALUE = JsonValue.json(JsonValue.object());
    private static final ActionResponse EMPTY_ACTION_RESPONSE = Responses.newActionResponse(EMPTY_JSON_VALUE);
    private final UpdateFromEdgeSignalVertexHandler updateFromEdgeSignalVertexHandler;
    private final ConnectionFactory connectionFactory;
    private final ResourcePath objectPath;
    private final ResourcePath repoObjectPath;
    private final VertexStatePropagator vertexStatePropagator;
    private final MetricsCollector metricsCollector;

    /**
     * Construct the handler.
     *
     * @param updateFromEdgeSignalVertexHandler the handler allowing to perform an update from edge signal on a vertex.
     * @param objectPath the path to the  relationship type (such as "managed/user")
     * @param connectionFactory connection factory used to read the current vertex state.
     * @param vertexStatePropagator the propagator component in charge of propagating vertex updates to neighbors.
     * @param metricsCollector hook to capture new metrics.
     */
    public EdgeToVertexActionHandler(final UpdateFromEdgeSignalVertexHandler updateFromEdgeSignalVertexHandler,
            final ResourcePath objectPath,
            final ConnectionFactory connectionFactory,
            final VertexStatePropagator vertexStatePropagator,
            final MetricsCollector metricsCollector) {
        this.updateFromEdgeSignalVertexHandler = updateFromEdgeSignalVertexHandler;
        this.connectionFactory = connectionFactory;
        this.objectPath = objectPath;
        // Reading the same vertex id under both paths yields two states. For example,
        // "managed/user" becomes "repo/managed/user", so vertex "abc" is read from both
        // "managed/user/abc" and "repo/managed/user/abc".
        repoObjectPath = ResourcePath.resourcePath("repo").concat(objectPath);
        this.vertexStatePropagator = vertexStatePropagator;
        this.metricsCollector = metricsCollector;
    }

    /**
     * Handles the passed action requests sent to this end-point after they hit the Router.
     *
     * @param context the context corresponding to the request at hand.
     * @param request the incoming action request.
     * @param vertexId the identifier of the resource whose state need to be updated with this edge signal.
     * @return the promise of the handled requests.
     */
    public Promise<ActionResponse, ResourceException> handleActionRequest(final Context context,
            final ActionRequest request,
            final String vertexId) {

        final RelationshipNotificationAction action = request.getActionAsEnum(RelationshipNotificationAction.class);

        // Enum constants not listed below reach the default branch and throw synchronously rather
        // than returning a failed promise.
        switch (action) {
            case relationshipCreated:
            case relationshipDeleted:
            case relationshipUpdated:
                // For these three actions the relationship field name comes from the request body.
                String relationshipField = request.getContent().get("relationshipField").asString();
                return handleRelationshipSignalForVertex(context, action.getMetricTag(), vertexId, relationshipField)
                        .then(ignored -> EMPTY_ACTION_RESPONSE);
            case relationshipNotification:
                // This action carries no field in its body, so the field is taken from the nearest
                // edge traversal. The context chain must therefore hold an EdgeTraversalContext.
                final EdgeTraversalContext edgeTraversalContext = context.asContext(EdgeTraversalContext.class);
                // leaf() keeps only the last pointer segment, so "/roles" gives "roles".
                final String targetedRelationshipField = edgeTraversalContext.getLastTargetedRelationshipField()
                        .leaf();
                return handleRelationshipSignalForVertex(context, action.getMetricTag(), vertexId, targetedRelationshipField)
                        .then(ignored -> EMPTY_ACTION_RESPONSE);
            default:
                throw new IllegalStateException("Unexpected action in ActionRequest dispatched to "
                        + "EdgeToVertexActionHandler: " + request.getAction());
        }
    }

    Promise<Void, ResourceException> handleRelationshipSignalForVertex(final Context context,
            final String actionMetricTag, final String vertexId, final String relationshipField) {

        // The whole read, update and propagate sequence is timed under a metric named from
        // "edge-to-vertex" and the action's tag.
        return metricsCollector.time(Name.name(EDGE_TO_VERTEX, actionMetricTag),
                () -> Promises.when(getCurrentVertexContentFromManaged(context, vertexId),
                        getCurrentVertexContentFromRepo(context, vertexId))
                        .thenAsync(stateAndRevision -> {
                            // Results come back in argument order: index 0 is the managed read and
                            // index 1 is the repo read. Swapping these would invert the old and
                            // new states.
                            final JsonValue managedValue = stateAndRevision.get(0);
                            final JsonValue repoValue = stateAndRevision.get(1);
                            // The repo state is passed as the old state and the managed state as
                            // the new one.
                            return edgeMutationVertexCommonActions(context, vertexId, repoValue, managedValue,
                                    relationshipField);
                        }));

    }

    private Promise<JsonValue, ResourceException> getCurrentVertexContentFromManaged(final Context context,
            final String vertexId) {

        return getCurrentVertexContent(context, objectId(vertexId));
    }

    private Promise<JsonValue, ResourceException> getCurrentVertexContentFromRepo(final Context context,
            final String vertexId) {

        return getCurrentVertexContent(context, repoObjectId(vertexId));
    }

    private Promise<JsonValue, ResourceException> getCurrentVertexContent(final Context context,
            final ResourcePath vertexPath) {

        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.readAsync(context, Requests.newReadRequest(vertexPath)))
                .then(ResourceResponse::getContent);
    }

    private Promise<Void, ResourceException> edgeMutationVertexCommonActions(final Context context,
            final String vertexId,
            final JsonValue oldVertexState,
            final JsonValue newVertexState,
            final String targetedRelationshipField) {

        // The update targets the managed path, not the repo path, with the managed state as its
        // content.
        final UpdateRequest updateRequest = Requests.newUpdateRequest(objectId(vertexId), newVertexState);
        return updateFromEdgeSignalVertexHandler.handleSignalVertexUpdateFromEdge(context,
                updateRequest,
                        vertexId,
                        oldVertexState.get("_rev").asString(),
                        oldVertexState,
                        newVertexState)
                .thenAsync(updatedVertex -> vertexStatePropagator.propagateVertexStateChange(context,
                        vertexId,
                        getChangedFields(oldVertexState, updatedVertex, targetedRelationshipField)));
    }

    private Set<JsonPointer> getChangedFields(final JsonValue oldObject,
            final JsonValue newObject,
            final String signaledRelationshipField) {

        final Set<JsonPointer> changedFields = JsonUtil.getChangedFields(oldObject, newObject);
        // The signaled field is always reported as changed, even when the diff finds no
        // difference, so the neighbours are always notified about it.
        changedFields.add(JsonPointer.ptr(signaledRelationshipField));
        return changedFields;
    }

    private ResourcePath objectId(final String vertexId) {
        return objectPath.child(vertexId);
    }

    private ResourcePath repoObjectId(final String vertexId) {
        return repoObjectPath.child(vertexId);
    }

    /**
     * Performs the vertex update for an edge signal and returns the resulting vertex state, which
     * then drives propagation.
     */
    public interface UpdateFromEdgeSignalVertexHandler {
        Promise<JsonValue, ResourceException> handleSignalVertexUpdateFromEdge(Context context,
                Request request,
                String vertexId,
                String expectedRevision,
                JsonValue oldObject,
                JsonValue newObject);
    }
}
