package org.braledex.openidm.repo.opendj.impl;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.QueryFilter;
import org.braledex.util.query.QueryFilterVisitor;

/**
 * The handler of the relationships, on the handler that stores them: the reference that stands for a relationship
 * on the vertex that stores it is written after the relationship is, removed before it changes or goes, and put
 * back when that change fails.
 */
abstract class AbstractRelationshipTypeHandlerDecorator implements TypeHandler {

    /**
     * Every method that does not write a relationship goes to this handler unchanged.
     */
    final TypeHandler delegate;

    AbstractRelationshipTypeHandlerDecorator(TypeHandler delegate) {
        this.delegate = delegate;
    }

    /** Writes the reference of a relationship, and answers the relationship. */
    abstract Promise<ResourceResponse, ResourceException> link(Context context, ResourceResponse relationship);

    /** Removes the reference of a relationship. */
    abstract Promise<ResourceResponse, ResourceException> unlink(Context context, ResourceResponse relationship);

    /** Puts the reference of a relationship back, and fails with the failure given. */
    abstract AsyncFunction<ResourceException, ResourceResponse, ResourceException> relink(Context context,
            ResourceResponse relationship);

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        // The reference is written only once the delegate has stored the relationship, so a failed
        // create links nothing.
        return delegate.handleCreate(context, request).thenAsync(relationship -> link(context, relationship));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        // The reference is written from the relationship as the update returns it. It therefore
        // follows the stored state rather than the request.
        return change(context, request.getResourcePathObject(), () -> delegate.handleUpdate(context, request))
                .thenAsync(relationship -> link(context, relationship));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
        return change(context, request.getResourcePathObject(), () -> delegate.handlePatch(context, request))
                .thenAsync(relationship -> link(context, relationship));
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        // Nothing is linked afterwards. A successful delete leaves the reference removed, and a
        // failed one gets it back through relink.
        return change(context, request.getResourcePathObject(), () -> delegate.handleDelete(context, request));
    }

    /** Removes the reference of the relationship at the path, then changes it, putting the reference back if that fails. */
    private Promise<ResourceResponse, ResourceException> change(Context context, ResourcePath path,
            Supplier<Promise<ResourceResponse, ResourceException>> change) {
        // The order matters. The read gives the relationship as it stands, which both unlink and
        // relink need. If the read or the unlink fails, the change never runs, because the
        // Supplier defers it until the unlink succeeds. Only a failure of the change itself
        // triggers relink; a failed unlink is passed on as it is.
        return delegate.handleRead(context, Requests.newReadRequest(path))
                .thenAsync(current -> unlink(context, current)
                        .thenAsync(ignored -> change.get().thenCatchAsync(relink(context, current))));
    }

    @Override
    public String getRepoResource() {
        return delegate.getRepoResource();
    }

    @Override
    public Map<String, ReferenceProperty> getReferenceProperties() {
        return delegate.getReferenceProperties();
    }

    @Override
    public Set<String> getNonReferenceProperties() {
        return delegate.getNonReferenceProperties();
    }

    @Override
    public Optional<QueryFilterVisitor<QueryFilter<JsonPointer>, Void, JsonPointer>> getQueryFilterTransformer() {
        return delegate.getQueryFilterTransformer();
    }

    @Override
    public JsonValue transformObject(JsonValue object) {
        return delegate.transformObject(object);
    }

    @Override
    public Set<String> getDsExplicitProperties() {
        return delegate.getDsExplicitProperties();
    }
}
