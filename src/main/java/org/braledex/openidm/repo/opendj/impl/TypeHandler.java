package org.braledex.openidm.repo.opendj.impl;

import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.query.QueryFilterTransformerQueryFilterVisitor;
import org.braledex.services.context.Context;
import org.braledex.util.Function;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.QueryFilter;
import org.braledex.util.query.QueryFilterVisitor;

/**
 * Serves one collection of the directory-backed repository, such as {@code managed/user}: its requests, and what the
 * handlers of the other collections need to know of it (its reference properties, the shape of its stored objects).
 * What a handler does not offer answers {@code NotSupported}.
 */
public interface TypeHandler {

    /** The answer of a write that had nothing to do. */
    ResourceResponse NO_OP_RESOURCE_RESPONSE = Responses.newResourceResponse("", "", json(object()));

    /**
     * Create, delete and update have no default; every handler must provide them.
     */
    Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request);

    Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request);

    Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request);

    default Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        return new NotSupportedException("Read is not supported on " + getRepoResource()).asPromise();
    }

    default Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
        return new NotSupportedException("Patch is not supported on " + getRepoResource()).asPromise();
    }

    default Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        return new NotSupportedException("Query is not supported on " + getRepoResource()).asPromise();
    }

    default Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        return new NotSupportedException("Actions are not supported on " + getRepoResource()).asPromise();
    }

    /**
     * Returns the collection this handler serves.
     *
     * @return the collection, such as {@code managed/user}
     */
    String getRepoResource();

    /**
     * Returns the reference properties of the collection, direct and reverse, by name.
     *
     * @return the reference properties
     */
    Map<String, ReferenceProperty> getReferenceProperties();

    /**
     * Returns the properties of the collection that are not references.
     *
     * @return their names
     */
    Set<String> getNonReferenceProperties();

    /**
     * Returns the visitor that turns a filter on the collection's objects into one on their stored form, if they
     * are stored in another shape.
     *
     * @return the visitor, or none
     */
    Optional<QueryFilterVisitor<QueryFilter<JsonPointer>, Void, JsonPointer>> getQueryFilterTransformer();

    /**
     * Turns a stored object of the collection into the object the callers see.
     *
     * @param object the stored object
     * @return the object
     */
    JsonValue transformObject(JsonValue object);

    /**
     * Returns the properties that the directory stores each in an attribute of its own.
     *
     * @return their names
     */
    default Set<String> getDsExplicitProperties() {
        // By default no property has an attribute of its own.
        return Collections.emptySet();
    }

    /**
     * Returns the function that gives, for a pointer to a referenced object (such as {@code /_target}), the pointer
     * under which the field is stored in it.
     *
     * @param field the field
     * @return the function; the pointer as it is by default
     */
    default Function<JsonPointer, JsonPointer, JsonValueException> fieldHandler(String field) {
        // By default the field is found under the pointer as given.
        return pointer -> pointer;
    }

    /**
     * Returns the visitor that turns a filter on the objects this collection's references point at into a filter
     * on the stored reference values: the fields of the referenced object are found under {@code _target}, and the
     * edge fields ({@code _refResourceId}, {@code _refProperties/...}) where the spec reference values keep them.
     *
     * @return the visitor
     */
    default QueryFilterTransformerQueryFilterVisitor<Void, JsonPointer> referenceQueryFilterTransformer() {
        return new QueryFilterTransformerQueryFilterVisitor<Void, JsonPointer>() {
            @Override
            protected QueryFilter<JsonPointer> transformFilter(JsonPointer field, QueryFilter<JsonPointer> filter) {
                // The whole reference, or a field starting "_ref", is an edge field read from the
                // reference value itself. Any other field belongs to the referenced object and is
                // moved under the pointer that the handler of its first segment gives. With the
                // default handler, "/name" becomes "/_target/name".
                return field.isEmpty() || field.get(0).startsWith("_ref")
                        ? filter.accept(GraphTypeHandlerVisitors.referenceFieldQueryFilterVisitor(), new JsonPointer())
                        : onField(filter, fieldHandler(field.get(0)).apply(ReferenceUtils.TARGET_PTR).concat(field));
            }
        };
    }

    /**
     * Reads one value of a reference property, at {@code <collection>/<id>/<property>[/<value id>]}.
     *
     * @param context the context of the request
     * @param request the read
     * @return the value
     */
    default Promise<ResourceResponse, ResourceException> readReference(Context context, ReadRequest request) {
        // Only handlers with reference properties answer this.
        return new NotSupportedException("References are not supported on " + getRepoResource()).asPromise();
    }

    /**
     * Lists the values of a reference property, at {@code <collection>/<id>/<property>}.
     *
     * @param context the context of the request
     * @param request the query
     * @param handler receives the values
     * @return the end of the query
     */
    default Promise<QueryResponse, ResourceException> queryReference(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        return new NotSupportedException("References are not supported on " + getRepoResource()).asPromise();
    }
}
