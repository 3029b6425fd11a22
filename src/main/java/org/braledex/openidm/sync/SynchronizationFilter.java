/*
 * Filters create, update, patch and delete requests on managed objects so that each finished
 * change is passed to SynchronizationService.sourceChanged with the object's content before and
 * after. Update and patch first read the current object, then apply the change, then synchronize;
 * create has no old value and delete has no new value. If synchronization throws, the request's
 * promise fails with that exception in place of the response.
 */
package org.braledex.openidm.sync;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.Filter;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * Implicit synchronization: each managed object created, updated, patched or deleted through the router is
 * handed to the {@link SynchronizationService} with its value before and after the change. A failed
 * synchronization fails the request.
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("Implicit synchronization of managed objects")
@Component(name = "org.braledex.openidm.sync.filter", service = Filter.class, immediate = true)
@RouterPrefix("managed/*")
public class SynchronizationFilter implements Filter {
    private static final String MANAGED = "managed";

    private final SynchronizationService synchronizationService;

    @Activate
    public SynchronizationFilter(@Reference SynchronizationService synchronizationService) {
        this.synchronizationService = synchronizationService;
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterCreate(Context context, CreateRequest request,
            RequestHandler next) {
        // The create request's path is the collection, so it is used as the container as is, and
        // the id comes from the created response; a create has no old value.
        return next.handleCreate(context, request).thenAsync(created -> synced(context,
                request.getResourcePathObject(), created.getId(), null, created));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterUpdate(Context context, UpdateRequest request,
            RequestHandler next) {
        return changed(context, request, next, () -> next.handleUpdate(context, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterPatch(Context context, PatchRequest request,
            RequestHandler next) {
        return changed(context, request, next, () -> next.handlePatch(context, request));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterDelete(Context context, DeleteRequest request,
            RequestHandler next) {
        // A delete request's path names the object, so its parent is the container and its leaf is
        // the id; the deleted object is the old value and the new value is null.
        return next.handleDelete(context, request).thenAsync(deleted -> synced(context,
                request.getResourcePathObject().parent(), request.getResourcePathObject().leaf(), deleted, null));
    }

    private Promise<ResourceResponse, ResourceException> changed(Context context, Request request,
            RequestHandler next, java.util.function.Supplier<Promise<ResourceResponse, ResourceException>> change) {
        ResourcePath path = request.getResourcePathObject();
        // The current object is read before the change runs so that its value can be passed as the
        // old value; if the read fails, the change is never attempted.
        return next.handleRead(context, Requests.newReadRequest(path))
                .thenAsync(old -> change.get().thenAsync(changed -> synced(context, path.parent(), path.leaf(),
                        old, changed)));
    }

    private Promise<ResourceResponse, ResourceException> synced(Context context, ResourcePath container, String id,
            ResourceResponse oldValue, ResourceResponse newValue) {
        try {
            // The container is relative to the managed prefix, e.g. a request on user/42 gives
            // container managed/user and id 42.
            synchronizationService.sourceChanged(context, MANAGED + "/" + container, id, content(oldValue),
                    content(newValue));
        } catch (ResourceException e) {
            // A failed synchronization replaces the response with the error, so the caller sees
            // the request as failed.
            return e.asPromise();
        }
        // Returns the changed object, or for a delete, where the new value is null, the deleted
        // one.
        return (newValue != null ? newValue : oldValue).asPromise();
    }

    private static JsonValue content(ResourceResponse response) {
        if (response == null) {
            return null;
        }
        // Works on a copy so that adding _id does not alter the content of the response returned
        // to the caller.
        JsonValue content = response.getContent().copy();
        content.put("_id", response.getId());
        return content;
    }
}
