package org.braledex.openidm.relationship.impl.notify;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.Responses;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Responsible for notifying the vertexes of an edge when the edge is created, deleted, or updated.
 */
public interface EdgeToVertexNotifier {

    /**
     * The result of this action is nothing.
     *
     * Every {@link ActionResponse} has a {@link JsonValue}. In this case, the {@link JsonValue} is an
     * empty {@link java.util.Map}.
     */
    ActionResponse EMPTY_ACTION_RESPONSE =
            Responses.newActionResponse(JsonValue.json(JsonValue.object()));

    /**
     * Signal to the vertexes of an edge that an edge has been created.
     *
     * @param context The request context.
     * @param originVertexPath The path of the edge's origin vertex.
     * @param referencedVertexPath The path of the edge's referenced vertex.
     * @param edgeId The edge's resourceId.
     * @return As described by {@see ActionResponse} the result of this action is nothing. See the documentation
     * of the implementation for specifics.
     */
    Promise<ActionResponse, ResourceException> notifyEdgeCreation(
            Context context,
            ResourcePath originVertexPath,
            ResourcePath referencedVertexPath,
            String edgeId);

    /**
     * Signal to the vertexes of an edge that an edge has been deleted.
     *
     * @param context The request context.
     * @param originVertexPath The path of the edge's origin vertex.
     * @param referencedVertexPath The path of the edge's referenced vertex.
     * @param edgeId The edge's resourceId.
     * @return As described by {@see ActionResponse} the result of this action is nothing. See the documentation
     * of the implementation for specifics.
     */
    Promise<ActionResponse, ResourceException> notifyEdgeDeletion(
            Context context,
            ResourcePath originVertexPath,
            ResourcePath referencedVertexPath,
            String edgeId);

    /**
     * Signal to the vertexes of an edge that an edge has been updated.
     *
     * @param context The request context.
     * @param originVertexPath The path of the edge's origin vertex.
     * @param referencedVertexPath The path of the edge's referenced vertex.
     * @param edgeId The edge's resourceId.
     * @return As described by {@see ActionResponse} the result of this action is nothing. See the documentation
     * of the implementation for specifics.
     */
    Promise<ActionResponse, ResourceException> notifyEdgeUpdate(
            Context context,
            ResourcePath originVertexPath,
            ResourcePath referencedVertexPath,
            String edgeId);

}
