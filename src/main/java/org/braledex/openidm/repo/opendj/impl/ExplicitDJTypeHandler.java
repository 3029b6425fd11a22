/*
 * Passes create, read, update, patch, delete and query requests unchanged to the request handler
 * it is given, and serves the values of a reference property by reading the object that holds
 * them. The constructor sorts the object mapping's properties once into reference and
 * non-reference properties; the getters answer read-only views of those sets. readReference and
 * queryReference both go through referenceValues, which reads the object and turns the property's
 * value into an array.
 */
package org.braledex.openidm.repo.opendj.impl;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.JsonValueFilterVisitor;
import org.braledex.util.query.QueryFilter;
import org.braledex.util.query.QueryFilterVisitor;

/**
 * Serves a collection whose objects the directory stores as they are, through the directory's REST gateway: the
 * requests go to the gateway unchanged. The object mapping's {@code properties} name the collection's reference
 * properties and, for an explicit mapping, the properties stored each in an attribute of its own.
 */
class ExplicitDJTypeHandler implements TypeHandler {

    private final ResourcePath repoResource;
    private final RequestHandler repo;
    private final Map<String, ReferenceProperty> referenceProperties = new LinkedHashMap<>();
    private final Set<String> nonReferenceProperties = new LinkedHashSet<>();
    /**
     * True only for a mapping that sits under explicitMapping; it decides whether
     * getDsExplicitProperties answers the non-reference properties or nothing.
     */
    private final boolean explicit;

    /**
     * Creates the handler.
     *
     * @param repoResource the collection
     * @param repo the directory's REST gateway
     * @param config the collection's object mapping
     * @param commands the repository's commands; the directory runs none
     * @throws IOException if the mapping is not valid
     */
    ExplicitDJTypeHandler(ResourcePath repoResource, RequestHandler repo, JsonValue config, JsonValue commands)
            throws IOException {
        this.repoResource = repoResource;
        this.repo = repo;
        final JsonValue properties = config.get("properties");
        // A property that is not a reference is kept by name. A reference property must name its
        // resourceCollection as a string, or construction fails with an IOException, which
        // DSRepoService turns into an IllegalStateException.
        for (String name : properties.keys()) {
            if (!ReferenceProperty.isReference(properties.get(name))) {
                nonReferenceProperties.add(name);
            } else if (properties.get(name).get("resourceCollection").isString()) {
                referenceProperties.put(name, new ReferenceProperty(name, properties.get(name)));
            } else {
                throw new IOException("The reference property " + name + " of " + repoResource
                        + " names no resourceCollection");
            }
        }
        // The pointer tells where the mapping sits in the configuration. For a mapping at
        // /resourceMapping/explicitMapping/managed~1user the parent's leaf is explicitMapping, so
        // explicit is true; for /resourceMapping/defaultMapping the leaf is resourceMapping, so it
        // is false. The size check keeps parent() off a pointer of fewer than two segments.
        final JsonPointer pointer = config.getPointer();
        this.explicit = pointer.size() > 1 && "explicitMapping".equals(pointer.parent().leaf());
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        // The request goes on as it came, path included, so its path must already be one the
        // handler serves.
        return repo.handleCreate(context, request);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        return repo.handleRead(context, request);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        return repo.handleUpdate(context, request);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
        return repo.handlePatch(context, request);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        return repo.handleDelete(context, request);
    }

    @Override
    public Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        return repo.handleQuery(context, request, handler);
    }

    /** Reads the vertex {@code <collection>/<id>} and gives the value of {@code <property>[/<value id>]}. */
    @Override
    public Promise<ResourceResponse, ResourceException> readReference(Context context, ReadRequest request) {
        final ResourcePath path = request.getResourcePathObject();
        // The path is collection/id/property[/value id]. For managed/user (size 2),
        // managed/user/u1/roles/r1 has size 5, more than 4, so the value id is r1;
        // managed/user/u1/roles has size 4, so the value id is null and the first value is
        // answered.
        final String valueId = path.size() > repoResource.size() + 2 ? path.leaf() : null;
        return referenceValues(context, path)
                .then(values -> {
                    for (JsonValue value : values) {
                        if (valueId == null || valueId.equals(value.get("_id").asString())) {
                            return Responses.newResourceResponse(value.get("_id").asString(),
                                    value.get("_rev").asString(), value);
                        }
                    }
                    // Reached when the property holds no values or none has the wanted _id.
                    throw new NotFoundException("No reference " + path);
                });
    }

    /** Reads the vertex {@code <collection>/<id>} and gives the values of {@code <property>} the filter accepts. */
    @Override
    public Promise<QueryResponse, ResourceException> queryReference(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        // With no filter, every value is passed to the handler.
        final QueryFilter<JsonPointer> filter = request.getQueryFilter() != null ? request.getQueryFilter()
                : QueryFilter.alwaysTrue();
        return referenceValues(context, request.getResourcePathObject())
                .then(values -> {
                    for (JsonValue value : values) {
                        // The filter is tested in memory on each value. A false from
                        // handleResource stops delivery, and the response carries no paging cookie
                        // or count.
                        if (filter.accept(JsonValueFilterVisitor.jsonValueFilterVisitor(), value)
                                && !handler.handleResource(Responses.newResourceResponse(value.get("_id").asString(),
                                        value.get("_rev").asString(), value))) {
                            break;
                        }
                    }
                    return Responses.newQueryResponse();
                });
    }

    private Promise<JsonValue, ResourceException> referenceValues(Context context, ResourcePath path) {
        final int size = repoResource.size();
        // A path without a property part (collection/id or shorter) fails at once, with no read.
        if (path.size() < size + 2) {
            return new NotFoundException("No reference property in " + path).asPromise();
        }
        // The property sits right after the id: in managed/user/u1/roles it is segment 3, roles,
        // and head(3) gives the object managed/user/u1.
        final String property = path.get(size + 1);
        return repo.handleRead(context, Requests.newReadRequest(path.head(size + 1)))
                .then(vertex -> {
                    final JsonValue value = vertex.getContent().get(property);
                    final JsonValue values = JsonValue.json(JsonValue.array());
                    // A list is copied value by value, and a single value becomes an array of one.
                    // A missing or null property gives an empty array, so readReference then fails
                    // with NotFoundException and queryReference answers no resources.
                    if (value.isList()) {
                        value.forEach(values::add);
                    } else if (value.isNotNull()) {
                        values.add(value);
                    }
                    return values;
                });
    }

    @Override
    public String getRepoResource() {
        return repoResource.toString();
    }

    @Override
    public Map<String, ReferenceProperty> getReferenceProperties() {
        // A read-only view of the map the constructor filled; it keeps the mapping's property
        // order.
        return Collections.unmodifiableMap(referenceProperties);
    }

    @Override
    public Set<String> getNonReferenceProperties() {
        return Collections.unmodifiableSet(nonReferenceProperties);
    }

    @Override
    public Set<String> getDsExplicitProperties() {
        // Only an explicit mapping stores its non-reference properties in attributes of their own,
        // so any other mapping answers the empty set.
        return explicit ? getNonReferenceProperties() : Collections.emptySet();
    }

    /** The objects are stored as they are: the filters on them need no rewrite. */
    @Override
    public Optional<QueryFilterVisitor<QueryFilter<JsonPointer>, Void, JsonPointer>> getQueryFilterTransformer() {
        return Optional.empty();
    }

    @Override
    public JsonValue transformObject(JsonValue object) {
        // Objects come back as they are stored, so the same instance is answered.
        return object;
    }
}
