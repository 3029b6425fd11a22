/*
 * Every handler first resolves the origin context from the request and, apart from create, reads
 * the current edge of the origin's property. Read, patch and delete answer NotFound when no edge
 * exists. Update and patch both go through replace, which creates the edge when there is none and
 * otherwise validates the new content and updates the stored edge by its id. All storage,
 * validation and response shaping is delegated to EdgeSingletonInternals.
 */
package org.braledex.openidm.relationship;

import static org.braledex.json.resource.Responses.newResourceResponse;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.context.OriginResourceContext;
import org.braledex.openidm.patch.JsonValuePatch;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Provides read, create, update, patch and delete of the one edge of a single-valued relationship property,
 * at {@code <object type>/{originResourceId}/<property>}.
 */
class SingletonRelationshipProvider implements RequestHandler {

    private final EdgeSingletonInternals edgeInternals;

    SingletonRelationshipProvider(EdgeSingletonInternals edgeInternals) {
        this.edgeInternals = edgeInternals;
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        final OriginResourceContext origin = edgeInternals.originResourceContext(context, request);
        // An empty property fails the promise with NotFound. Otherwise the stored edge's id and
        // revision become the response's, and the requested fields are applied.
        return currentEdge(origin).thenAsync(edge -> edge.isNull()
                ? notFound(origin).asPromise()
                : edgeInternals.prepareResponse(origin, response(edge), request.getFields()).asPromise());
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        final OriginResourceContext origin = edgeInternals.originResourceContext(context, request);
        // createEdge runs only if the content passes validation; a failed validation promise skips
        // it.
        return edgeInternals.validateCreateRequestState(request.getContent(), origin)
                .thenAsync(ignored -> edgeInternals.createEdge(origin, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        final OriginResourceContext origin = edgeInternals.originResourceContext(context, request);
        // An update replaces the edge with the request content whether or not one exists, so a PUT
        // on an empty property acts as a create.
        return currentEdge(origin).thenAsync(edge -> replace(origin, request, edge, request.getContent()));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
        final OriginResourceContext origin = edgeInternals.originResourceContext(context, request);
        return currentEdge(origin).thenAsync(edge -> {
            if (edge.isNull()) {
                return notFound(origin).asPromise();
            }
            // The patch is applied to a copy so the unpatched edge can still be passed to replace
            // as the current state.
            final JsonValue patched = edge.copy();
            JsonValuePatch.apply(patched, request.getPatchOperations());
            return replace(origin, request, edge, patched);
        });
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        final OriginResourceContext origin = edgeInternals.originResourceContext(context, request);
        // Deletion targets the stored edge by its own id rather than by the property path, with no
        // rejector vetoing it.
        return currentEdge(origin).thenAsync(edge -> edge.isNull()
                ? notFound(origin).asPromise()
                : edgeInternals.deleteEdge(origin, request, edge.get(EdgeInternals.FIELD_ID).asString(),
                        EdgeInternals::noOpDeletionRejector));
    }

    /** Creates the edge when there is none, else checks the new reference and updates the edge. */
    private Promise<ResourceResponse, ResourceException> replace(OriginResourceContext origin, Request request,
            JsonValue edge, JsonValue content) throws ResourceException {
        if (edge.isNull()) {
            // The empty path resolves against the origin property, and the caller's requested
            // fields are carried over. Passing the origin as context lets handleCreate resolve the
            // same origin again and validate the content.
            final CreateRequest create = Requests.newCreateRequest("", content);
            create.addField(request.getFields().toArray(new org.braledex.json.JsonPointer[0]));
            return handleCreate(origin, create);
        }
        // The new content is checked as a relationship of the origin object before anything is
        // written.
        edgeInternals.validateRelationshipField(origin, edge, content, edgeInternals.getOriginResourcePath(origin),
                true);
        final String edgeId = edge.get(EdgeInternals.FIELD_ID).asString();
        // The update addresses the edge in the repository by its id, not through the origin
        // property.
        final UpdateRequest update = Requests.newUpdateRequest(
                EdgeInternals.REPO_RELATIONSHIPS_PATH.child(edgeId), content);
        update.addField(request.getFields().toArray(new org.braledex.json.JsonPointer[0]));
        // The stored edge is read fresh from the repository, and that read response is what
        // processUpdateFunction applies the update against.
        return edgeInternals.getConnectionAsync()
                .thenAsync(connection -> connection.readAsync(origin,
                        Requests.newReadRequest(EdgeInternals.REPO_RELATIONSHIPS_PATH.child(edgeId))))
                .thenAsync(edgeInternals.processUpdateFunction(origin, update));
    }

    private Promise<JsonValue, ResourceException> currentEdge(OriginResourceContext origin) {
        // The origin object's id keys the lookup. A null result means the property currently holds
        // no edge.
        return edgeInternals.readEdgeContainerState(origin, origin.getOriginResourceId());
    }

    private static ResourceResponse response(JsonValue edge) {
        return newResourceResponse(edge.get(EdgeInternals.FIELD_ID).asString(),
                edge.get(EdgeInternals.FIELD_REV).asString(), edge);
    }

    private NotFoundException notFound(OriginResourceContext origin) {
        // For origin managed/user/1 and property manager the message reads "managed/user/1/manager
        // holds no relationship".
        return new NotFoundException(edgeInternals.getOriginResourcePath(origin).child(
                origin.getOriginResourceProperty()) + " holds no relationship");
    }
}
