// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;

/**
 * Makes requests. Paths given as strings are parsed by {@link ResourcePath#valueOf(String)}; the forms taking a
 * container and an id address the resource {@code id} inside the container (for create, the id is the id the
 * client chooses for the new resource).
 */
public final class Requests {

    private Requests() {
    }

    private static ResourcePath path(String path) {
        return ResourcePath.valueOf(path);
    }

    private static ResourcePath path(ResourcePath container, String id) {
        return id == null ? container : container.child(id);
    }

    /** Returns an action request. */
    public static ActionRequest newActionRequest(ResourcePath path, String action) {
        return new ActionRequest().setResourcePath(path).setAction(action);
    }

    /** Returns an action request. */
    public static ActionRequest newActionRequest(String path, String action) {
        return newActionRequest(path(path), action);
    }

    /** Returns an action request on a resource of a container. */
    public static ActionRequest newActionRequest(String container, String id, String action) {
        return newActionRequest(path(path(container), id), action);
    }

    /** Returns a create request; the server chooses the id. */
    public static CreateRequest newCreateRequest(ResourcePath container, JsonValue content) {
        return new CreateRequest().setResourcePath(container).setContent(content);
    }

    /** Returns a create request; the server chooses the id. */
    public static CreateRequest newCreateRequest(String container, JsonValue content) {
        return newCreateRequest(path(container), content);
    }

    /** Returns a create request with the id the client chooses. */
    public static CreateRequest newCreateRequest(ResourcePath container, String newResourceId, JsonValue content) {
        return newCreateRequest(container, content).setNewResourceId(newResourceId);
    }

    /** Returns a create request with the id the client chooses. */
    public static CreateRequest newCreateRequest(String container, String newResourceId, JsonValue content) {
        return newCreateRequest(path(container), newResourceId, content);
    }

    /** Returns a read request. */
    public static ReadRequest newReadRequest(ResourcePath path) {
        return new ReadRequest().setResourcePath(path);
    }

    /** Returns a read request. */
    public static ReadRequest newReadRequest(String path) {
        return newReadRequest(path(path));
    }

    /** Returns a read request of a resource of a container. */
    public static ReadRequest newReadRequest(ResourcePath container, String id) {
        return newReadRequest(path(container, id));
    }

    /** Returns a read request of a resource of a container. */
    public static ReadRequest newReadRequest(String container, String id) {
        return newReadRequest(path(path(container), id));
    }

    /** Returns an update request. */
    public static UpdateRequest newUpdateRequest(ResourcePath path, JsonValue content) {
        return new UpdateRequest().setResourcePath(path).setContent(content);
    }

    /** Returns an update request. */
    public static UpdateRequest newUpdateRequest(String path, JsonValue content) {
        return newUpdateRequest(path(path), content);
    }

    /** Returns an update request of a resource of a container. */
    public static UpdateRequest newUpdateRequest(ResourcePath container, String id, JsonValue content) {
        return newUpdateRequest(path(container, id), content);
    }

    /** Returns a patch request. */
    public static PatchRequest newPatchRequest(ResourcePath path, PatchOperation... operations) {
        return new PatchRequest().setResourcePath(path).addPatchOperation(operations);
    }

    /** Returns a patch request of a resource of a container. */
    public static PatchRequest newPatchRequest(String container, String id, PatchOperation... operations) {
        return newPatchRequest(path(path(container), id), operations);
    }

    /** Returns a delete request. */
    public static DeleteRequest newDeleteRequest(ResourcePath path) {
        return new DeleteRequest().setResourcePath(path);
    }

    /** Returns a delete request. */
    public static DeleteRequest newDeleteRequest(String path) {
        return newDeleteRequest(path(path));
    }

    /** Returns a delete request of a resource of a container. */
    public static DeleteRequest newDeleteRequest(ResourcePath container, String id) {
        return newDeleteRequest(path(container, id));
    }

    /** Returns a delete request of a resource of a container. */
    public static DeleteRequest newDeleteRequest(String container, String id) {
        return newDeleteRequest(path(path(container), id));
    }

    /** Returns a query request of a collection. */
    public static QueryRequest newQueryRequest(ResourcePath path) {
        return new QueryRequest().setResourcePath(path);
    }

    /** Returns a query request of a collection. */
    public static QueryRequest newQueryRequest(String path) {
        return newQueryRequest(path(path));
    }

    /** Returns a copy of the request, which can be changed without changing the original. */
    public static ActionRequest copyOfActionRequest(ActionRequest request) {
        return new ActionRequest(request);
    }

    /** Returns a copy of the request, which can be changed without changing the original. */
    public static CreateRequest copyOfCreateRequest(CreateRequest request) {
        return new CreateRequest(request);
    }

    /** Returns a copy of the request, which can be changed without changing the original. */
    public static DeleteRequest copyOfDeleteRequest(DeleteRequest request) {
        return new DeleteRequest(request);
    }

    /** Returns a copy of the request, which can be changed without changing the original. */
    public static PatchRequest copyOfPatchRequest(PatchRequest request) {
        return new PatchRequest(request);
    }

    /** Returns a copy of the request, which can be changed without changing the original. */
    public static QueryRequest copyOfQueryRequest(QueryRequest request) {
        return new QueryRequest(request);
    }

    /** Returns a copy of the request, which can be changed without changing the original. */
    public static ReadRequest copyOfReadRequest(ReadRequest request) {
        return new ReadRequest(request);
    }

    /** Returns a copy of the request, which can be changed without changing the original. */
    public static UpdateRequest copyOfUpdateRequest(UpdateRequest request) {
        return new UpdateRequest(request);
    }
}
