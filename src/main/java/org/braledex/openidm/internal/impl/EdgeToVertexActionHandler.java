package org.braledex.openidm.internal.impl;

import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Requests.newReadRequest;
import static org.braledex.json.resource.Requests.newUpdateRequest;

import java.util.Collections;
import java.util.Map;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.internal.InternalObjectSet;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.relationship.EdgeHandler;
import org.braledex.openidm.relationship.EdgeTraversalContext;
import org.braledex.openidm.relationship.RelationshipNotificationAction;
import org.braledex.openidm.relationship.VertexStatePropagator;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;

/**
 * ActionRequest dispatcher for dispatching relationship notification messages from the edge to the vertex end
 * of the relationship.
 */
public class EdgeToVertexActionHandler {
    private static final String EDGE_TO_VERTEX = "edge-to-vertex";

    /**
     * Shared by every successful action; the callers of handleActionRequest get an empty JSON
     * object, never data about the vertex.
     */
    private static final ActionResponse EMPTY_ACTION_RESPONSE =
            Responses.newActionResponse(json(object()));

    private final InternalObjectSet internalObjectSet;
    private final ConnectionFactory connectionFactory;
    private final ResourcePath internalObjectPath;
    private final ResourcePath repoInternalObjectPath;
    private final VertexStatePropagator vertexStatePropagator;
    // These are the edge handlers of every path in the internal vertex
    private final Map<JsonPointer, EdgeHandler> edgeHandlers;
    private final MetricsCollector metricsCollector;

    /**
     * Constructs an EdgeToVertexActionHandler.
     *
     * @param internalObjectSet the {@link InternalObjectSet} for this {@link EdgeToVertexActionHandler} instance.
     * @param connectionFactory the {@link ConnectionFactory} for this {@link EdgeToVertexActionHandler} instance.
     * @param vertexStatePropagator the {@link VertexStatePropagator} to be used to propagate state change from this
     *                              vertex to its neighbours.
     * @param edgeHandlers the {@link Map} of {@link JsonPointer}, {@link EdgeHandler} for this
     *                     {@link EdgeToVertexActionHandler} instance.
     * @param metricsCollector the {@link MetricsCollector} for this {@link EdgeToVertexActionHandler} instance.
     */
    public EdgeToVertexActionHandler(
            final InternalObjectSet internalObjectSet,
            final ConnectionFactory connectionFactory,
            final VertexStatePropagator vertexStatePropagator,
            final Map<JsonPointer, EdgeHandler> edgeHandlers,
            final MetricsCollector metricsCollector) {
        this.internalObjectSet = internalObjectSet;
        this.connectionFactory = connectionFactory;
        this.internalObjectPath = new ResourcePath("internal", this.internalObjectSet.getName());
        // Same vertex addressed straight through the repository, e.g. "repo/internal/{name}",
        // which yields the state last persisted and not the one computed by the internal object
        // set.
        this.repoInternalObjectPath = ResourcePath.valueOf("repo").concat(internalObjectPath);
        this.vertexStatePropagator = vertexStatePropagator;
        this.edgeHandlers = edgeHandlers;
        this.metricsCollector = metricsCollector;
    }

    /**
     * Handles an ActionRequest, routing it to the relevant method.
     *
     * @param context the request context
     * @param actionRequest the received {@link ActionRequest} instance
     * @param vertexId the vertex ID to which the ActionRequest was sent
     * @return {@link Promise} representing an {@link ActionResponse}
     * @throws ResourceException when no matching edge was found on the given relationship object.
     */
    public Promise<ActionResponse, ResourceException> handleActionRequest(
            Context context,
            ActionRequest actionRequest,
            final String vertexId)
            throws ResourceException {
        final JsonValue content = actionRequest.getContent();
        // Every mutation action reads "edgeContainerName" from the content;
        // relationshipNotification instead takes the container from the VertexTraversalContext.
        switch (actionRequest.getActionAsEnum(RelationshipNotificationAction.class)) {
            case relationshipCreated:
                relationshipCreated(
                        context, actionRequest, vertexId, content.get("edgeContainerName").asString());
                return EMPTY_ACTION_RESPONSE.asPromise();
            case relationshipDeleted:
                relationshipDeleted(
                        context, actionRequest, vertexId, content.get("edgeContainerName").asString());
                return EMPTY_ACTION_RESPONSE.asPromise();
            case relationshipUpdated:
                relationshipUpdated(
                        context, actionRequest, vertexId, content.get("edgeContainerName").asString());
                return EMPTY_ACTION_RESPONSE.asPromise();
            case relationshipNotification:
                relationshipNotification(context, vertexId);
                return EMPTY_ACTION_RESPONSE.asPromise();
            default:
                throw new IllegalStateException("Unexpected action in ActionRequest dispatched "
                        + "to EdgeToVertexActionHandler: " + actionRequest.getAction());
        }
    }

    /**
     * Processes a creation signal from the edge to this vertex, and propagates new state to vertex and update neighbours.
     *
     * @param context the request context
     * @param actionRequest the received {@link ActionRequest} instance
     * @param vertexId the vertex ID to which the ActionRequest was sent
     * @param edgeFieldName the name of the edge field in the vertex object in which the edge was created
     * @throws ResourceException when no matching edge was found on the given relationship object.
     */
    @VisibleForTesting
    void relationshipCreated(
            final Context context,
            final ActionRequest actionRequest,
            final String vertexId,
            final String edgeFieldName)
            throws ResourceException {
        metricsCollector.time(Name.name(EDGE_TO_VERTEX, "relationship-created"), () -> {
            final JsonValue updatedEdgeState = actionRequest.getContent().get("updatedEdgeState");
            // The repository state is taken as the new value and a copy of it as the old one; both
            // then have only the affected edge field overwritten, so the two differ just in that
            // field.
            JsonValue newValue = getCurrentVertexContentFromRepo(context, vertexId);
            JsonValue oldValue = newValue.copy();
            final JsonValue currentEdges = readAffectedEdges(context, vertexId, edgeFieldName);
            // The edge handler's current state already holds the created edge, so it goes into the
            // new value.
            newValue.asMap().putAll(currentEdges.asMap());
            // The old view is rebuilt by dropping the created edge, matched on its
            // _refProperties._id, from the current edges.
            final JsonValue oldEdges = newRelationshipFieldRemovedEdge(
                    currentEdges, edgeFieldName, getIdFromRelationship(updatedEdgeState));
            oldValue.asMap().putAll(oldEdges.asMap());
            edgeMutationVertexCommonActions(
                    context, vertexId, oldValue, newValue, edgeFieldName);
        });
    }

    /**
     * Processes a deletion signal from the edge to this vertex, and propagates new state to vertex and update neighbours.
     *
     * @param context the request context
     * @param actionRequest the received {@link ActionRequest} instance
     * @param vertexId the vertex ID to which the ActionRequest was sent
     * @param edgeFieldName the name of the edge field in the vertex object in which the edge was deleted
     * @throws ResourceException when no matching edge was found on the given relationship object.
     */
    @VisibleForTesting
    void relationshipDeleted(
            final Context context,
            final ActionRequest actionRequest,
            final String vertexId,
            final String edgeFieldName)
            throws ResourceException {
        metricsCollector.time(Name.name(EDGE_TO_VERTEX, "relationship-deleted"), () -> {
            final JsonValue previousEdgeState = actionRequest.getContent().get("previousEdgeState");
            JsonValue newValue = getCurrentVertexContentFromRepo(context, vertexId);
            JsonValue oldValue = newValue.copy();
            final JsonValue currentEdges = readAffectedEdges(context, vertexId, edgeFieldName);
            newValue.asMap().putAll(currentEdges.asMap());
            // Deletion is the reverse of creation: the current edges lack the deleted edge, so the
            // old view appends its previous state to them.
            final JsonValue oldEdges = newRelationshipFieldAddedEdge(
                    currentEdges, edgeFieldName, previousEdgeState);
            oldValue.asMap().putAll(oldEdges.asMap());
            edgeMutationVertexCommonActions(
                    context, vertexId, oldValue, newValue, edgeFieldName);
        });
    }

    /**
     * Processes an 'update complete' notification, and propagates new state to vertex and update neighbours.  Old state
     * on the vertex object is retrieved from the repository, while new state shall be retrieved from the internal
     * vertex object received.
     *
     * @param context the request context
     * @param vertexId the vertex ID to which the ActionRequest was sent
     * @throws ResourceException when no matching edge was found on the given relationship object.
     */
    void relationshipNotification(
            final Context context, final String vertexId)
            throws ResourceException {
        metricsCollector.time(Name.name(EDGE_TO_VERTEX, "relationship-notification"), () -> {
            // Unlike the other actions, old and new come from different sources: the persisted
            // repository state versus the state the internal object set computes now.
            JsonValue oldValue = getCurrentVertexContentFromRepo(context, vertexId);
            JsonValue newValue = getCurrentVertexContentFromInternal(context, vertexId);
            // Requires an EdgeTraversalContext in the chain; the leaf of the last targeted
            // relationship field becomes the field name to propagate from.
            JsonPointer targetedEdgeContainer = context.asContext(EdgeTraversalContext.class)
                    .getLastTargetedRelationshipField();
            edgeMutationVertexCommonActions(
                    context, vertexId, oldValue, newValue, targetedEdgeContainer.leaf());
        });
    }

    /**
     * Processes an update signal from the edge to this vertex, and propagates new state to vertex and update neighbours.
     *
     * @param context the request context
     * @param actionRequest the received {@link ActionRequest} instance
     * @param vertexId the vertex ID to which the ActionRequest was sent
     * @param edgeFieldName the name of the edge field in the vertex object in which the edge was updated
     * @throws ResourceException when no matching edge was found on the given relationship object.
     */
    @VisibleForTesting
    void relationshipUpdated(
            final Context context,
            final ActionRequest actionRequest,
            final String vertexId,
            final String edgeFieldName)
            throws ResourceException {
        metricsCollector.time(Name.name(EDGE_TO_VERTEX, "relationship-updated"), () -> {
            final JsonValue previousEdgeState = actionRequest.getContent().get("previousEdgeState");
            JsonValue newValue = getCurrentVertexContentFromRepo(context, vertexId);
            JsonValue oldValue = newValue.copy();
            final JsonValue currentEdges = readAffectedEdges(context, vertexId, edgeFieldName);
            newValue.asMap().putAll(currentEdges.asMap());
            // For an update the old view keeps edge order and swaps only the edge whose _id
            // matches the previous state's _id back to that previous state.
            final JsonValue oldEdges = newRelationshipFieldReplacedEdge(
                    currentEdges,
                    edgeFieldName,
                    getIdFromRelationship(previousEdgeState),
                    previousEdgeState);
            oldValue.asMap().putAll(oldEdges.asMap());
            edgeMutationVertexCommonActions(
                    context, vertexId, oldValue, newValue, edgeFieldName);
        });
    }

    private JsonValue getCurrentVertexContentFromInternal(Context context, String vertexId) throws ResourceException {
        return getCurrentVertexContent(context, internalId(vertexId));
    }

    private JsonValue getCurrentVertexContentFromRepo(Context context, String vertexId) throws ResourceException {
        return getCurrentVertexContent(context, repoInternalId(vertexId));
    }

    private JsonValue getCurrentVertexContent(Context context, ResourcePath path) throws ResourceException {
        return connectionFactory.getConnection()
                .read(context, newReadRequest(path))
                .getContent();
    }

    private void edgeMutationVertexCommonActions(Context context,
                                                 String vertexId,
                                                 JsonValue oldValue,
                                                 JsonValue newValue,
                                                 String edgeFieldName)
            throws ResourceException {
        // The vertex update is signalled before neighbours are told, so propagation starts from a
        // vertex that already reflects the new edge state.
        final UpdateRequest updateVertexRequest = newUpdateRequest(internalId(vertexId), newValue);
        internalObjectSet.handleSignalVertexUpdateFromEdge(
                context, updateVertexRequest, vertexId, oldValue.get("_rev").asString(), oldValue, newValue);
        vertexStatePropagator.propagateVertexStateChange(context, vertexId, Collections.singleton(ptr(edgeFieldName)));
    }

    private ResourcePath internalId(String vertexId) {
        return internalObjectPath.child(vertexId);
    }

    private ResourcePath repoInternalId(String vertexId) {
        return repoInternalObjectPath.child(vertexId);
    }

    private JsonValue readAffectedEdges(
            final Context context, final String vertexId, final String edgeFieldName)
            throws ResourceException {
        try {
            // The result is an object with a single key, the edge field name, so putAll on a
            // vertex replaces just that field. Throws NullPointerException when no handler is
            // registered for the field.
            return json(object(
                    field(
                            edgeFieldName,
                            edgeHandlers.get(ptr(edgeFieldName))
                                    .readEdgeContainerState(context, vertexId)
                                    .getOrThrow())));
        } catch (InterruptedException interruptedException) {
            // An interrupted wait on the edge read is reported to the caller as a server error.
            throw new InternalServerErrorException(
                    interruptedException.getMessage(), interruptedException);
        }
    }

    @VisibleForTesting
    JsonValue newRelationshipFieldAddedEdge(
            JsonValue edgeQueryContent, String edgeFieldName, JsonValue toBeAddedEdgeState) {
        JsonValue processedValue = json(object());
        final JsonValue queriedEdgeContainer = edgeQueryContent.get(edgeFieldName);
        // A list marks a multi-valued relationship; anything else is treated as a single-valued
        // field, which the given edge state replaces outright.
        if (queriedEdgeContainer.isList()) {
            processedValue.put(edgeFieldName, array());
            for (JsonValue edge : queriedEdgeContainer) {
                processedValue.get(edgeFieldName).asList().add(edge.asMap());
            }
            // Appended after the queried edges, so the added edge is always last in the old view.
            processedValue.get(edgeFieldName).asList().add(toBeAddedEdgeState.asMap());
        } else {
            processedValue.put(edgeFieldName, toBeAddedEdgeState.asMap());
        }
        return processedValue;
    }

    @VisibleForTesting
    JsonValue newRelationshipFieldReplacedEdge(
            JsonValue edgeQueryContent,
            String edgeFieldName,
            String edgeId,
            JsonValue edgeStatePriorToUpdate) {
        JsonValue processedValue = json(object());
        final JsonValue queriedEdgeContainer = edgeQueryContent.get(edgeFieldName);
        if (queriedEdgeContainer.isList()) {
            processedValue.put(edgeFieldName, array());
            for (JsonValue edge : queriedEdgeContainer) {
                // An _id is required on every queried edge; required() fails on an edge without
                // _refProperties or _id.
                if (edgeId.equals(getIdFromRelationship(edge))) {
                    processedValue
                            .get(edgeFieldName)
                            .asList()
                            .add(edgeStatePriorToUpdate.asMap());
                } else {
                    processedValue.get(edgeFieldName).asList().add(edge.asMap());
                }
            }
        } else {
            processedValue.put(edgeFieldName, edgeStatePriorToUpdate.asMap());
        }
        return processedValue;
    }

    @VisibleForTesting
    JsonValue newRelationshipFieldRemovedEdge(
            JsonValue edgeQueryContent,
            String edgeFieldName,
            String toBeRemovedEdgeId)
            throws ResourceException {
        JsonValue processedValue = json(object());
        final JsonValue queriedEdgeContainer = edgeQueryContent.get(edgeFieldName);
        if (queriedEdgeContainer.isList()) {
            processedValue.put(edgeFieldName, array());
            for (JsonValue edge : queriedEdgeContainer) {
                // Every list entry whose _id matches is left out; when none matches, the list is
                // copied unchanged.
                if (!toBeRemovedEdgeId.equals(getIdFromRelationship(edge))) {
                    processedValue.get(edgeFieldName).asList().add(edge.asMap());
                }
            }
        } else {
            // For a single-valued field, removing the edge leaves the field present with a null
            // value instead of deleting the key.
            processedValue.put(edgeFieldName, null);
        }
        return processedValue;
    }

    private String getIdFromRelationship(final JsonValue relationship) {
        // Both _refProperties and its _id must be present, otherwise required() throws.
        return relationship.get("_refProperties").required().get("_id").required().asString();
    }
}
