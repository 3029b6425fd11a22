package org.braledex.openidm.relationship;

import java.util.List;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.Connection;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.PatchOperation;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.patch.JsonValuePatch;
import org.braledex.services.context.Context;
import org.braledex.util.Function;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to CRUDPQ operations that can be performed on relationships through
 * the IDM router.
 */
class CollectionRelationshipProvider implements CollectionResourceProvider {

    private static final Logger logger = LoggerFactory.getLogger(CollectionResourceProvider.class);

    private final EdgeCollectionInternals edgeInternals;

    CollectionRelationshipProvider(EdgeCollectionInternals edgeInternals) {
        this.edgeInternals = edgeInternals;
    }

    public Promise<ResourceResponse, ResourceException> readInstance(Context context, String relationshipId,
            ReadRequest request) {
        // Reads go through a privileged connection, while the response is processed against the
        // origin resource context.
        Context originResourceContext = edgeInternals.originResourceContext(context, request);
        ReadRequest readRequest = Requests.newReadRequest(EdgeInternals.REPO_RELATIONSHIPS_PATH.child(relationshipId));
        return edgeInternals.getPrivilegedConnectionAsync(context)
                .thenAsync((Connection connection) -> connection.readAsync(originResourceContext, readRequest))
                .thenAsync(edgeInternals.processReadFunction(originResourceContext, request));
    }

    public Promise<ResourceResponse, ResourceException> createInstance(Context context, CreateRequest request) {
        Context originResourceContext = edgeInternals.originResourceContext(context, request);

        // The create is attempted only when validation of the request content succeeds; a failed
        // validation promise skips createEdge.
        return edgeInternals.validateCreateRequestState(request.getContent(), originResourceContext)
                .thenAsync(ignored -> edgeInternals.createEdge(originResourceContext, request));
    }

    public Promise<ResourceResponse, ResourceException> deleteInstance(Context context, String relationshipId,
            DeleteRequest request) {
        return edgeInternals
                .deleteEdge(edgeInternals.originResourceContext(context, request), request, relationshipId,
                        EdgeInternals::activeDeletionRejector);
    }

    public Promise<ResourceResponse, ResourceException> patchInstance(Context context, String relationshipId,
                                                                      PatchRequest request) {
        Context originResourceContext = edgeInternals.originResourceContext(context, request);
        // Runtime exceptions from the retrying chain are turned into InternalServerErrorException
        // so that callers only ever see a ResourceException.
        return patchWithRetry(originResourceContext, request, relationshipId).thenCatchRuntimeExceptionAsync(e ->
                Promises.newExceptionPromise(new InternalServerErrorException(e.getMessage(), e)));
    }

    /**
     * This method recursively calls itself, retrying the patch of the edge whenever the retry
     * condition for the failure allows it.
     *
     * @param context
     *                  The request context.
     * @param request
     *                  The relationship patch request.
     * @param relationshipId
     *                  The id of the relationship to patch.
     * @return A promise containing the resource response, or a resource exception.
     */
    private Promise<ResourceResponse, ResourceException> patchWithRetry(Context context, PatchRequest request,
            String relationshipId) {
        // Each attempt reads the edge again, so a retry patches the latest stored state instead of
        // the state seen on the failed attempt.
        ReadRequest readRequest = Requests.newReadRequest(EdgeInternals.REPO_RELATIONSHIPS_PATH.child(relationshipId));
        return edgeInternals.getConnectionAsync()
                .thenAsync((Connection connection) -> connection.readAsync(context, readRequest))
                .thenAsync(edgeInternals.invalidReferrerRejector(context, relationshipId))
                .thenAsync(edgeInternals.formatResponseFunction(
                        context.getParent(), edgeInternals.getOriginResourcePath(context)))
                // Map and validate the desired updated state (returning the before state for the update to use)
                .then(validateRelationshipPatch(context, request.getPatchOperations()))
                .thenAsync(edgeInternals.processPatchFunction(context, request))
                // Retry the operation if the retry condition allows it
                .thenCatchAsync(e -> edgeInternals.retryPatchCondition(request, e)
                        .thenAsync(ignored -> patchWithRetry(context, request, relationshipId)));
    }

    /**
     * Maps and validates a given request patch operation list.
     *
     * @param context
     *          The request context which provides context in the chain of the relationship service.
     * @param patchOperations
     *          The patch operations to validate.
     * @return The resource response provided as input. This represents the before state of the current resource
     *         undergoing the patch operations.
     */
    private Function<ResourceResponse, ResourceResponse, ResourceException> validateRelationshipPatch(Context context,
            List<PatchOperation> patchOperations) {
        return resource -> {
            // The patch is applied to a copy, so the returned resource still holds the before
            // state used by processPatchFunction.
            JsonValue newValue = resource.getContent().copy();
            boolean changed = JsonValuePatch.apply(newValue, patchOperations);
            // Reference validation runs only when the patch changed something and the result still
            // has a _ref.
            if (changed && newValue.isDefined("_ref")) {
                // If the patch contains ref changes, we must validate them
                edgeInternals.validateRelationshipField(context,
                        JsonValue.json(JsonValue.array(resource.getContent())),
                        JsonValue.json(JsonValue.array(newValue)), edgeInternals.getOriginResourcePath(context), true);
            }
            return resource;
        };
    }

    public Promise<ResourceResponse, ResourceException> updateInstance(Context context, String relationshipId,
            UpdateRequest request) {
        Context originResourceContext = edgeInternals.originResourceContext(context, request);
        ReadRequest readRequest = Requests.newReadRequest(EdgeInternals.REPO_RELATIONSHIPS_PATH.child(relationshipId));

        // For updates, the stored state is read first so that the requested content can be
        // validated against it before processUpdateFunction runs.
        return edgeInternals.getConnectionAsync()
                .thenAsync((Connection connection) -> connection.readAsync(originResourceContext, readRequest))
                // Validate the relationship field of the stored state against the requested content
                .then(readResponse -> {
                    edgeInternals.validateRelationshipField(originResourceContext,
                            JsonValue.json(JsonValue.array(readResponse.getContent())),
                            JsonValue.json(JsonValue.array(request.getContent())),
                            edgeInternals.getOriginResourcePath(originResourceContext), true);
                    return readResponse;
                })
                .thenAsync(edgeInternals.processUpdateFunction(originResourceContext, request));
    }

    public Promise<QueryResponse, ResourceException> queryCollection(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        return edgeInternals.getPrivilegedConnectionAsync(context)
                .thenAsync(edgeInternals
                        .queryCollection(edgeInternals.originResourceContext(context, request), request, handler));
    }
}
