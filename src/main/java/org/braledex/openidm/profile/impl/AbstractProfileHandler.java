/*
 * Shared base for profile endpoint handlers that locate a managed object from the request's URI
 * template variables and serve a fixed API descriptor. managedRoute turns the router's objectType
 * and id variables into a managed/{objectType}/{id} path. readObjectWithMeta reads that object
 * through the connection factory and also requests the metadata field that the meta service names
 * for the object type. toResourceResponse wraps read content using its own _id and _rev.
 * Subclasses supply the factory, the meta service and the descriptor at construction.
 */
package org.braledex.openidm.profile.impl;

import org.braledex.api.models.ApiDescription;
import org.braledex.http.ApiProducer;
import org.braledex.http.routing.UriRouterContext;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.Connection;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.openidm.meta.MetaService;
import org.braledex.openidm.util.promise.Promises;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.braledex.services.descriptor.Describable;
import org.braledex.util.promise.Promise;

abstract class AbstractProfileHandler implements Describable<ApiDescription, Request> {

    private static final String OBJECT_TYPE = "objectType";
    private static final String CONTAINER = "managed";
    private static final ResourcePath MANAGED_ROUTER_PREFIX = ResourcePath.resourcePath(CONTAINER);
    /**
     * Route template for subclasses; its {objectType} and {id} placeholders are the exact variable
     * names that managedRoute looks up, so renaming either one breaks path resolution.
     */
    static final String ROUTER_PATH = "profile/" + CONTAINER + "/{" + OBJECT_TYPE + "}/{id}";
    private static final BadRequestException missingObjectTypeOrId = new BadRequestException(
            "Request invocation did not specify object type or id");

    private final ApiDescription apiDescription;
    final ConnectionFactory connectionFactory;
    final MetaService metaService;

    AbstractProfileHandler(ConnectionFactory connectionFactory, MetaService metaService,
            ApiDescription apiDescription) {
        this.connectionFactory = connectionFactory;
        this.metaService = metaService;
        this.apiDescription = apiDescription;
    }

    /**
     * Example: variables objectType=user and id=abc give managed/user/abc. A context without a
     * UriRouterContext, or with either variable missing, gives a failed promise carrying the
     * bad-request exception instead of throwing.
     */
    static Promise<ResourcePath, ResourceException> managedRoute(Context context) {
        return context.as(UriRouterContext.class)
                .<Promise<ResourcePath, ResourceException>>map(uriRouterContext -> {

                    String objectType = uriRouterContext.getUriTemplateVariables().get(OBJECT_TYPE);
                    String id = uriRouterContext.getUriTemplateVariables().get("id");

                    if (objectType != null && id != null) {
                        return Promises.newResultPromise(MANAGED_ROUTER_PREFIX.child(objectType).child(id));
                    } else {
                        return Promises.newExceptionPromise(missingObjectTypeOrId);
                    }
                })
                .orElseGet(() -> Promises.newExceptionPromise(missingObjectTypeOrId));
    }

    /**
     * Takes the response id and revision from the object's own _id and _rev fields, not from the
     * request path.
     */
    ResourceResponse toResourceResponse(JsonValue object) {
        return Responses.newResourceResponse(
                object.get("_id").asString(),
                object.get("_rev").asString(),
                object);
    }

    /**
     * Read the object with its metadata. If retrieving the metadata of the object is not required,
     * use {@link Connection#readAsync(Context, ReadRequest)} instead.
     */
    Promise<JsonValue, ResourceException> readObjectWithMeta(Context context, ResourcePath path) {
        ReadRequest readRequest = Requests.newReadRequest(path);
        // The meta behavior is looked up by the parent path, which is the object type: for
        // managed/user/abc that is managed/user. When no metadata field is configured, no extra
        // field is added to the request.
        metaService.getRetrieveFieldForMetaBehaviorFor(path.parent()).getField()
                .ifPresent(readRequest::addField);

        // The read runs under an internal client context derived from the caller's, and only the
        // response content is passed on.
        return connectionFactory
                .getConnectionAsync()
                .thenAsync(connection -> connection.readAsync(ClientContext.newInternalClientContext(context), readRequest))
                .then(ResourceResponse::getContent);
    }

    /**
     * Both descriptor methods return the instance given at construction and ignore the producer
     * and the request.
     */
    @Override
    public ApiDescription api(ApiProducer<ApiDescription> apiProducer) {
        return apiDescription;
    }

    @Override
    public ApiDescription handleApiRequest(Context context, Request request) {
        return apiDescription;
    }
}
