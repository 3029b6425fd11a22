/*
 * Notifies a vertex that one of its edges was created, deleted or updated. Each public method
 * picks the matching RelationshipNotificationAction and passes it to one private dispatch. That
 * dispatch sends the action's name as an action request to the vertex, with content naming the
 * relationship field. Each call opens its own asynchronous connection.
 */
package org.braledex.openidm.relationship;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Sends the {@link RelationshipNotificationAction} of an edge change to a vertex the edge joins, naming the
 * vertex's relationship field that holds the edge.
 */
public class EdgeToVertexActionDispatch {

    /** The content key naming the vertex's relationship field, read by {@link EdgeToVertexActionHandler}. */
    static final String RELATIONSHIP_FIELD = "relationshipField";

    /**
     * Supplies a new connection for every dispatch; the class holds nothing else.
     */
    private final ConnectionFactory connectionFactory;

    public EdgeToVertexActionDispatch(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * The three public methods differ only in the action constant they pass on.
     */
    public Promise<ActionResponse, ResourceException> dispatchEdgeCreationAction(Context context,
            ResourcePath vertexPath, String relationshipField) {
        return dispatch(context, vertexPath, relationshipField, RelationshipNotificationAction.relationshipCreated);
    }

    public Promise<ActionResponse, ResourceException> dispatchEdgeDeletionAction(Context context,
            ResourcePath vertexPath, String relationshipField) {
        return dispatch(context, vertexPath, relationshipField, RelationshipNotificationAction.relationshipDeleted);
    }

    public Promise<ActionResponse, ResourceException> dispatchEdgeUpdateAction(Context context,
            ResourcePath vertexPath, String relationshipField) {
        return dispatch(context, vertexPath, relationshipField, RelationshipNotificationAction.relationshipUpdated);
    }

    private Promise<ActionResponse, ResourceException> dispatch(Context context, ResourcePath vertexPath,
            String relationshipField, RelationshipNotificationAction action) {
        // The action is sent only once the connection promise succeeds; a failure to connect
        // completes the returned promise with that error, and nothing is sent. For example,
        // dispatchEdgeDeletionAction on managed/user/1 with field roles sends action
        // relationshipDeleted to managed/user/1 with content {"relationshipField":"roles"}.
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.actionAsync(context,
                        Requests.newActionRequest(vertexPath, action.name())
                                .setContent(json(object(field(RELATIONSHIP_FIELD, relationshipField))))));
    }
}
