package org.braledex.openidm.relationship;

import static org.braledex.json.JsonValue.json;
import static org.braledex.json.resource.JsonValueFunctions.resourcePath;
import static org.braledex.json.resource.ResourcePath.resourcePath;
import static org.braledex.json.resource.Responses.newResourceResponse;
import static org.braledex.util.promise.Promises.newExceptionPromise;
import static org.braledex.util.promise.Promises.newResultPromise;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.braledex.http.routing.UriRouterContext;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.Connection;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.PreconditionFailedException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.context.OriginResourceContext;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.patch.JsonValuePatch;
import org.braledex.openidm.relationship.impl.notify.EdgeToVertexNotifier;
import org.braledex.openidm.repo.util.NoRetryPreconditionFailedException;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.schema.Schema;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.openidm.schema.contentfilter.ContentFilteringSupport;
import org.braledex.openidm.util.RelationshipUtil;
import org.braledex.openidm.util.ResourceUtil;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains the common processing for CRUDPAQ on both the Vertex and Edge endpoints.
 */
public abstract class EdgeInternals {

    /**
     * JsonPointer to the conditional relationship grant type.  Used to determine whether deletions to the relationship
     * should be allowed via the relationship endpoint or not.
     */
    static final JsonPointer GRANT_TYPE_POINTER = JsonPointer.ptr("properties", "_grantType");

    /**
     * Returned to users who attempt to delete a conditionally-granted relationship via the relationship endpoint.
     */
    private static final ResourceException DELETED_CONDITIONAL_RELATIONSHIP_BAD_REQUEST
            = new BadRequestException("Cannot delete a conditionally-granted relationship via the relationship endpoint.");

    static final ResourcePath REPO_RELATIONSHIPS_PATH = new ResourcePath("repo", "relationships");
    static final JsonPointer FIELD_REFERENCE = SchemaField.FIELD_REFERENCE;
    static final JsonPointer FIELD_ID = RelationshipUtil.FIELD_PROPERTIES.child("_id");
    static final JsonPointer FIELD_REV = RelationshipUtil.FIELD_PROPERTIES.child("_rev");

    private static final Logger logger = LoggerFactory.getLogger(EdgeInternals.class);

    private final IDMConnectionFactory connectionFactory;
    final ResourcePath objectType;
    final SchemaField relationshipSchema;
    final MetricsCollector metricsCollector;
    final RelationshipValidator relationshipValidator;
    final EdgeFormatMarshaller formatMarshaller;
    private final EdgeToVertexNotifier edgeToVertexNotifier;
    private final TemporalConstraintsHandler edgeTemporalConstraintsHandler;

    private final RelationshipModificationAudit audit;
    private final SchemaService schemaService;
    private final ContentFilteringSupport contentFilteringSupport;

    /**
     * A deletion rejector which rejects the deletion of conditionally-granted relationships.
     */
    static Promise<ResourceResponse, ResourceException> activeDeletionRejector(ResourceResponse edgeResponse) {
        // Only the grant type stored in repo format is examined, so the response passed in must
        // carry repo-format content, not the formatted edge.
        if (isRelationshipConditional(edgeResponse.getContent())) {
            return newExceptionPromise(DELETED_CONDITIONAL_RELATIONSHIP_BAD_REQUEST);
        }
        return newResultPromise(edgeResponse);
    }

    /**
     * Returns a function which validates that the edge belongs to the referring resource of the context.
     *
     * @param context the context holding the OriginResourceContext
     * @param relationshipId the id of the edge
     * @return a function returning the edge if the validation passes; otherwise a NotFoundException
     */
    AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> invalidReferrerRejector(Context context,
            String relationshipId) {
        // The edge is handed through unchanged once ownership is confirmed; a mismatch fails the
        // chain with NotFoundException before any later step runs.
        return resourceResponse -> validateThatContainerOwnsRelationship(context, resourceResponse, relationshipId)
                .then(ignored -> resourceResponse);
    }

    /**
     * Used where conditional relationships may be removed, so every edge passes through unchanged.
     */
    static Promise<ResourceResponse, ResourceException> noOpDeletionRejector(ResourceResponse edgeResponse) {
        return newResultPromise(edgeResponse);
    }

    /**
     * Obtain from the relationship the grant type and then test for the value "conditional".
     *
     * @param relationshipStateRepoFormat the edge to be tested; it must be in repo format
     * @return whether the relationship is conditionally granted
     */
    private static boolean isRelationshipConditional(JsonValue relationshipStateRepoFormat) {
        // Wrapping the raw value in json() means a missing _grantType yields null, which never
        // equals "conditional", so unmarked edges are treated as deletable.
        return "conditional".equals(json(relationshipStateRepoFormat.get(GRANT_TYPE_POINTER)).asString());
    }

    EdgeInternals(IDMConnectionFactory connectionFactory, ResourcePath objectType,
            SchemaField relationshipSchema, EdgeToVertexNotifier edgeToVertexNotifier,
            RelationshipValidator relationshipValidator, TemporalConstraintsHandler edgeTemporalConstraintsHandler,
            RelationshipModificationAudit audit, MetricsCollector metricsCollector, SchemaService schemaService,
            ContentFilteringSupport contentFilteringSupport) {
        this.connectionFactory = connectionFactory;
        this.objectType = objectType;
        this.relationshipSchema = relationshipSchema;
        this.edgeToVertexNotifier = edgeToVertexNotifier;
        this.relationshipValidator = relationshipValidator;
        this.metricsCollector = metricsCollector;
        this.formatMarshaller = new EdgeFormatMarshaller(relationshipSchema);
        this.audit = audit;
        this.edgeTemporalConstraintsHandler = edgeTemporalConstraintsHandler;
        this.schemaService = schemaService;
        this.contentFilteringSupport = contentFilteringSupport;
    }


    protected Name eventName(String localMetricName) {
        return Name.name(objectType.parent().toString(), objectType.leaf(),
                localMetricName);
    }

    /**
     * Invoked by the Vertex endpoint to create a relationship.
     *
     * @param context the originating context
     * @param vertexId the id of the referring resource
     * @param edgeToCreate the edge to create
     * @return the new edge
     */
    Promise<ResourceResponse, ResourceException> createEdge(Context context, String vertexId, JsonValue edgeToCreate) {
        return createEdge(originResourceContext(context, vertexId),
                Requests.newCreateRequest("", edgeToCreate));
    }

    /**
     * Invoked by the Vertex endpoint to delete a specific relationship.
     *
     * @param context the current context
     * @param vertexId the id of the referring resource
     * @param edge the edge to delete (must contain an _id pointing to an existing edge)
     * @return the deleted edge
     */
    Promise<ResourceResponse, ResourceException> deleteEdge(Context context, String vertexId, JsonValue edge) {
        String edgeId = edge.get(FIELD_ID).asString();
        Context originResourceContext = originResourceContext(context, vertexId);
        // No repo read is made on this path; the caller's edge is trusted and converted to repo
        // format so the delete function sees the same shape the edge endpoint would read.
        Promise<ResourceResponse, ResourceException> relationshipPromise = newResultPromise(newResourceResponse(edgeId,
                edge.get(FIELD_REV).asString(),
                formatMarshaller.convertToRepoFormat(getOriginResourcePath(originResourceContext),
                                                     edge)));
        // The delete request carries no revision, so processDeleteFunction fills in the _rev taken
        // from the supplied edge.
        return relationshipPromise.thenAsync(processDeleteFunction(originResourceContext,
                Requests.newDeleteRequest(REPO_RELATIONSHIPS_PATH.child(edgeId))));
    }

    /**
     * Invoked by the Vertex endpoint to update a relationship.
     *
     * @param context the current context
     * @param vertexId the id of the referring resource
     * @param edgeId the id of the edge
     * @param oldEdgeState the previous state of the edge
     * @param newEdgeState the new state of the edge
     * @return the updated edge
     */
    Promise<ResourceResponse, ResourceException> updateEdge(Context context, String vertexId, String edgeId,
            JsonValue oldEdgeState, JsonValue newEdgeState) {
        // The old state arrives in the formatted shape and is converted so processUpdate can
        // compare and audit against repo format.
        return processUpdate(originResourceContext(context, vertexId),
                Requests.newUpdateRequest(REPO_RELATIONSHIPS_PATH.child(edgeId), newEdgeState),
                formatMarshaller.repoFormattedResourceResponseFromFormattedEdge(getOriginResourcePath(vertexId),
                        oldEdgeState));
    }

    /**
     * Invoked by the Edge endpoint to delete a current relationship.
     *
     * @param context the current context
     * @param request the request to delete a relationship
     * @param edgeId the id of the edge
     * @param deletionRejector the function deciding whether the deletion is allowed
     * @return the deleted object
     */
    Promise<ResourceResponse, ResourceException> deleteEdge(Context context,
            DeleteRequest request, String edgeId,
            AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> deletionRejector) {
        // The edge is read first so ownership and the deletion rejector can inspect its stored
        // state; the order matters because the rejector expects repo-format content.
        ReadRequest readRequest = Requests.newReadRequest(REPO_RELATIONSHIPS_PATH.child(edgeId));
        return getConnectionAsync().thenAsync(connection -> connection.readAsync(context, readRequest))
                .thenAsync(invalidReferrerRejector(context, edgeId))
                .thenAsync(deletionRejector)
                .thenAsync(processDeleteFunction(context, request));
    }

    /**
     * Invoked by the Edge endpoint to create a relationship.
     *
     * @param context the current context
     * @param request the request to create relationships
     * @return the values of the created object(s);
     *      if _fields were specified in the create, these are returned decorated in the response
     */
    Promise<ResourceResponse, ResourceException> createEdge(Context context, CreateRequest request) {
        // The caller's request is copied so that clearing fields and changing the path leave the
        // original intact for auditing and response preparation.
        CreateRequest createRequest = Requests.copyOfCreateRequest(request);
        // Fields are cleared so the repo returns the full edge; the caller's fields are applied
        // later by prepareResponse.
        createRequest.getFields().clear();
        createRequest.setResourcePath(REPO_RELATIONSHIPS_PATH);

        final ResourcePath managedObjectPath = getOriginResourcePath(context);
        createRequest.setContent(
                formatMarshaller.convertToRepoFormat(managedObjectPath, request.getContent()));

        // Notification and audit run only after the repo create succeeds, so a failed create
        // produces neither.
        return getConnectionAsync().thenAsync(connection -> connection.createAsync(context, createRequest))
                .thenAsync(formatMarshaller.formatResponseFunction(context, managedObjectPath))
                .thenOnResult(edgeTemporalConstraintsHandler.handleTemporalConstraintsOnCreate(
                        context, ignored -> getOriginResourcePath(context)))
                .thenAsync(formattedCreateResponse -> {
                    JsonValue createContent = formattedCreateResponse.getContent();
                    // The _id is required because notification needs the new edge's id; a response
                    // without one fails the chain here.
                    return edgeToVertexNotifier.notifyEdgeCreation(context, managedObjectPath,
                            createContent.get("_ref").as(resourcePath()),
                            createContent.get(FIELD_ID).required().asString())
                            .thenAsync(audit.auditRelationshipCreation(context, request, managedObjectPath,
                                    relationshipSchema.getName(),
                                    createContent.get("_ref").as(resourcePath()), createContent))
                            .thenAsync(actionResponse -> newResultPromise(
                                    prepareResponse(context, formattedCreateResponse, request.getFields())));
                });
    }

    /**
     * Validate the request's state.
     * <p>
     * Validates that the referring managed object exists and that the requested relationship(s) are valid.
     *
     * @param createRequestContent the content of the request to create a relationship.
     * @param context the context of the request.
     * @return a promise completed with null if valid; otherwise an exception describing the validation problem
     */
    Promise<Void, ResourceException> validateCreateRequestState(JsonValue createRequestContent, Context context) {
        // The referring object is read first, so a missing owner fails with the read's exception
        // before any relationship is validated.
        return validateExistenceOfReferringObject(context)
                .then(result -> {
                    if (createRequestContent.isCollection()) {
                        // Duplicates within a single collection request are rejected before each
                        // element is validated individually.
                        relationshipValidator.checkForDuplicateRelationshipsInInvocationState(createRequestContent);

                        for (JsonValue relationship : createRequestContent) {
                            relationshipValidator.validateRelationship(relationship, getOriginResourcePath(context),
                                    context, true);
                        }
                    } else {
                        relationshipValidator.validateRelationship(createRequestContent,
                                getOriginResourcePath(context), context, true);
                    }
                    return result;
                });
    }

    private Promise<Void, ResourceException> validateExistenceOfReferringObject(Context context) {
        // Only _id is requested, since the read serves just to prove the object exists.
        return getConnectionAsync()
                .thenAsync(connection -> connection.readAsync(context,
                        Requests.newReadRequest(getOriginResourcePath(context))
                                .addField("_id")))
                .then(ignored -> null);
    }

    /**
     * Processes the provided function to ensure the correct vertex has been provided.
     *
     * @param context the originating context
     * @param request the read request
     * @return a function returning the addressed Relationship
     */
    AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> processReadFunction(Context context,
                                                                                             ReadRequest request) {
        return readResponse -> {
            final ResourcePath managedObjectPath = getOriginResourcePath(context);

            // Calls coming through the vertex endpoint skip the ownership check and field
            // filtering; only direct relationship-endpoint calls are validated.
            if (!context.asContext(OriginResourceContext.class).isRelationshipEndpointInvoked()) {
                return formatMarshaller.formatResponse(context, managedObjectPath, readResponse).asPromise();
            }

            // Extract the correct Resource Collection & Resource ID from the path, and validate that matches the content
            String relationshipId = readResponse.getContent().get("_id").asString();

                    // Ownership is checked on the repo-format content before formatting, since the
                    // check reads the first and second resource fields.
                    return validateThatContainerOwnsRelationship(context, readResponse, relationshipId)
                            .then(ignored -> formatMarshaller.formatResponse(context, managedObjectPath,
                                    readResponse))
                            .then(formattedResponse ->
                            prepareResponse(context, formattedResponse, request.getFields()));


        };
    }

    /**
     * Validates that the addressed managed object owns the relationship.
     *
     * @param context the originating context
     * @param resourceResponse the response to be checked for ownership
     * @param relationshipId the relationship
     */
    @VisibleForTesting
    Promise<Void, ResourceException> validateThatContainerOwnsRelationship(Context context,
            ResourceResponse resourceResponse, String relationshipId) {

        // The owner path comes from the context, not from the edge, so an edge belonging to
        // another object is reported as not found.
        final ResourcePath managedObjectPath = objectType.child(getOriginResourceId(context));
        final String relationshipName = relationshipSchema.getName();

        JsonValue responseContent = resourceResponse.getContent();

        // A mismatch is reported as NotFoundException rather than a permission error.
        if (!idsAndFieldsCorrelate(managedObjectPath.toString(), relationshipName, responseContent)) {
            return newExceptionPromise(new NotFoundException("The relationship "
                    + relationshipId + " is not a member of "
                    + managedObjectPath.child(relationshipName).toString()));
        }

        return newResultPromise(null);
    }

    /**
     * Determines whether either side of the relationship matches the managed object and the relationship name.
     */
    private boolean idsAndFieldsCorrelate(String managedObjectPath, String relationshipName, JsonValue responseContent) {
        // Relies on Java precedence: && binds tighter than ||, so this reads (first side matches)
        // or (second side matches), with each side needing both its path and its property name to
        // match.
        return managedObjectPath.equals(getFullVertexPath(responseContent.get("firstResourceCollection").asString(),
                        responseContent.get("firstResourceId").asString()).toString())
                && relationshipName.equals(responseContent.get("firstPropertyName").asString())
                || managedObjectPath.equals(getFullVertexPath(responseContent.get("secondResourceCollection").asString(),
                        responseContent.get("secondResourceId").asString()).toString())
                && relationshipName.equals(responseContent.get("secondPropertyName").asString());
    }

    /**
     * Processes the update for the provided function if it is in fact modified.
     *
     * @param context the current context
     * @param request the request to update a relationship
     * @return the updated object
     */
    AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> processUpdateFunction(Context context,
            UpdateRequest request) {
        return currentEdgeResponse -> {
            final ResourcePath managedObjectPath = getOriginResourcePath(context);
            JsonValue requestEdgeContent = formatMarshaller.convertToRepoFormat(managedObjectPath,
                    request.getContent());

            // An unchanged edge produces no repo write, no notification and no audit; the current
            // revision is returned as is.
            if (ResourceUtil.isEqual(currentEdgeResponse.getContent(), requestEdgeContent)) {
                // Unchanged
                ResourceResponse resourceResponse = newResourceResponse(currentEdgeResponse.getId(),
                        currentEdgeResponse.getRevision(), currentEdgeResponse.getContent());
                ResourceResponse formattedResponse = formatMarshaller.formatResponse(context,
                        managedObjectPath, resourceResponse);
                return newResultPromise(prepareResponse(context, formattedResponse, request.getFields()));
            } else {
                return processUpdate(context, request, currentEdgeResponse);
            }
        };
    }

    private Promise<ResourceResponse, ResourceException> processUpdate(Context context, UpdateRequest request,
                                                                       ResourceResponse currentEdgeResponse) {
        // Update the stored relationship.

        final ResourcePath managedObjectPath = getOriginResourcePath(context);
        // The repo path is built from the stored edge's _id, not the request path, so the update
        // always targets the edge that was read.
        JsonValue requestEdgeContent = formatMarshaller.convertToRepoFormat(managedObjectPath, request.getContent());
        String edgeId = currentEdgeResponse.getContent().get("_id").asString();
        UpdateRequest updateRequest = Requests.newUpdateRequest(REPO_RELATIONSHIPS_PATH.child(edgeId), requestEdgeContent)
                .setRevision(request.getRevision());
        return getConnectionAsync()
                .thenAsync(connection -> connection.updateAsync(context, updateRequest))
                .thenAsync(formatMarshaller.formatResponseFunction(context, managedObjectPath))
                .thenOnResult(edgeTemporalConstraintsHandler.handleTemporalConstraintsOnUpdate(context,
                        ignored -> getOriginResourcePath(context),
                        formatMarshaller.formatResponse(context, managedObjectPath, currentEdgeResponse).getContent()))
                .thenAsync(formattedUpdateResponse -> {

                    // The previous state is formatted so its _ref can be compared with the new one.
                    JsonValue formattedPreviousEdgeState = formatMarshaller.formatResponse(context, managedObjectPath,
                            currentEdgeResponse).getContent();

                    // The new target vertex is notified first; the old target is notified only if
                    // _ref changed.
                    return edgeToVertexNotifier.notifyEdgeUpdate(context, managedObjectPath,
                            formattedUpdateResponse.getContent().get("_ref").as(resourcePath()), edgeId)
                            .thenAsync(notifyPreviousVertexOnRefUpdate(context, managedObjectPath, formattedPreviousEdgeState, formattedUpdateResponse.getContent()))
                            .thenAsync(audit.auditRelationshipUpdate(context, request, managedObjectPath,
                                    relationshipSchema.getName(),
                                    formattedUpdateResponse.getContent().get("_ref").as(resourcePath()),
                                    formatMarshaller.convertToManagedFormat(context, currentEdgeResponse.getContent(),
                                            edgeId, currentEdgeResponse.getRevision(), managedObjectPath,
                                            relationshipSchema.hasReverseRelationship()),
                                    formattedUpdateResponse.getContent()))
                            .thenAsync(actionResponse -> newResultPromise(
                                    prepareResponse(context, formattedUpdateResponse, request.getFields())));
                });
    }

    /**
     * Returns a function which deletes the provided relationship; a relationship that is already gone
     * is treated as deleted.
     *
     * @param context the current context
     * @param request the request to delete a relationship
     * @return the deleted object
     */
    AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> processDeleteFunction(Context context,
            DeleteRequest request) {
        return relationshipResponse -> {
            final String relationshipId = relationshipResponse.getId();
            final ResourcePath edgePath = REPO_RELATIONSHIPS_PATH.child(relationshipId);
            // The request is copied so the caller's request, which is later used for auditing,
            // keeps its own path and revision.
            final DeleteRequest deleteRequest = Requests.copyOfDeleteRequest(request)
                    .setResourcePath(edgePath);
            // Without a caller revision, the revision of the edge just read is used, so a
            // concurrent change makes the delete fail instead of silently overwriting it.
            if (deleteRequest.getRevision() == null) {
                deleteRequest.setRevision(relationshipResponse.getRevision());
            }
            final ResourcePath managedObjectPath = getOriginResourcePath(context);

            // A 404 from the repo is treated as success, returning the previously read edge, so a
            // concurrent delete still triggers notification and audit.
            return getConnectionAsync()
                    .thenAsync(connection -> connection.deleteAsync(context, deleteRequest)
                            .then(ignored -> relationshipResponse)
                            .thenCatchAsync(org.braledex.openidm.util.promise.Promises
                                    .ignore(ResourceException.NOT_FOUND)
                                    .andRespondWith(() -> relationshipResponse)
                                    .orElseRethrow()))
                    .thenAsync(formatMarshaller.formatResponseFunction(context, managedObjectPath))
                    .thenOnResult(edgeTemporalConstraintsHandler.handleTemporalConstraintsOnDelete(context))
                    .thenAsync(response -> edgeToVertexNotifier.notifyEdgeDeletion(context, managedObjectPath,
                                    response.getContent().get("_ref").as(resourcePath()), relationshipId)
                            .thenAsync(audit.auditRelationshipDeletion(context, request, managedObjectPath,
                                    relationshipSchema.getName(),
                                    response.getContent().get("_ref").as(resourcePath()), response.getContent()))
                            .thenAsync(actionResponse -> newResultPromise(
                                    prepareResponse(context, response, request.getFields()))));
        };
    }

    /**
     * Processes the patches against the provided relationship.
     *
     * @param context the current context
     * @param request the request to patch an existing object
     * @return a function returning the patched relationship
     */
    AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> processPatchFunction(Context context,
            PatchRequest request) {
        final ResourcePath managedObjectPath = getOriginResourcePath(context);
        logger.debug("Attempting to patch relationship {}", request.getResourcePath());
        return currentFormattedEdgeResponse -> {

            // The copy is patched so the current response keeps its original content for
            // comparison, temporal handling and audit.
            JsonValue newValueFormatted = currentFormattedEdgeResponse.getContent().copy();
            boolean modified = JsonValuePatch.apply(newValueFormatted, request.getPatchOperations());

            // A no-op patch skips the write, notification and audit and returns the current edge.
            if (!modified) {
                logger.debug("Patching did not modify the relationship {}", request.getResourcePath());
                return newResultPromise(currentFormattedEdgeResponse);
            }

            JsonValue newValueUnformatted = formatMarshaller.convertToRepoFormat(managedObjectPath, newValueFormatted);

            String relationshipId = currentFormattedEdgeResponse.getContent().get(FIELD_ID).asString();
            String revision;
            // As with delete, a missing caller revision falls back to the revision of the edge
            // read, turning concurrent changes into a precondition failure.
            if (request.getRevision() == null) {
                revision = currentFormattedEdgeResponse.getRevision();
            } else {
                revision = request.getRevision();
            }
            UpdateRequest updateRequest = Requests.newUpdateRequest(REPO_RELATIONSHIPS_PATH.child(relationshipId),
                    newValueUnformatted).setRevision(revision);

            return getConnectionAsync().thenAsync(connection -> connection.updateAsync(context, updateRequest))
                    .thenAsync(formatMarshaller.formatResponseFunction(context, managedObjectPath))
                    .thenOnResult(edgeTemporalConstraintsHandler.handleTemporalConstraintsOnUpdate(
                            context, ignored -> getOriginResourcePath(context), currentFormattedEdgeResponse.getContent()))
                    .thenAsync(formattedUpdateResponse ->
                            edgeToVertexNotifier.notifyEdgeUpdate(context, managedObjectPath,
                                    formattedUpdateResponse.getContent().get("_ref").as(resourcePath()),
                                            relationshipId)
                            .thenAsync(notifyPreviousVertexOnRefUpdate(context, managedObjectPath, currentFormattedEdgeResponse.getContent(), newValueFormatted))
                            .thenAsync(audit.auditRelationshipUpdate(context, request, managedObjectPath,
                                    relationshipSchema.getName(),
                                    formattedUpdateResponse.getContent().get("_ref").as(resourcePath()),
                                    currentFormattedEdgeResponse.getContent(), formattedUpdateResponse.getContent()))
                            .thenAsync(actionResponse -> newResultPromise(
                                    prepareResponse(context, formattedUpdateResponse, request.getFields()))));
        };
    }

    /**
     * Allows a retry iff the following are true:
     * <ol>
     *     <li>the exception is a PreconditionFailedException;</li>
     *     <li>the exception is not a DuplicateRelationshipException;</li>
     *     <li>the exception is not a NoRetryPreconditionFailedException; and</li>
     *     <li>the request did not specify a revision</li>
     * </ol>
     */
    Promise<Void, ResourceException> retryPatchCondition(PatchRequest request, ResourceException e) {
        // Retrying is only meaningful when the revision was derived from a fresh read; a
        // caller-supplied revision would fail the same way again.
        if (request.getRevision() == null
                && e instanceof PreconditionFailedException
                && !(e instanceof DuplicateRelationshipException)
                && !(e instanceof NoRetryPreconditionFailedException)) {
            logger.debug("Unable to update due to revision conflict. Retrying.");
            // A result tells the caller to retry; an exception promise ends retrying and
            // propagates e.
            return newResultPromise(null);
        }
        return newExceptionPromise(e);
    }

    private AsyncFunction<ActionResponse, ActionResponse, ResourceException> notifyPreviousVertexOnRefUpdate(Context context, ResourcePath managedObjectPath, JsonValue previousValue, JsonValue newValue) {
        return actionResponse -> {
            // If the _ref value is changing, notify the "old" vertex as well.
            JsonValue previousRefId = previousValue.get("_ref");
            // Both refs must be present, so adding or clearing _ref notifies only the current
            // vertex.
            if (previousRefId.isNotNull() && newValue.get("_ref").isNotNull() 
                    && !previousRefId.asString().equals(newValue.get("_ref").asString())) {
                return edgeToVertexNotifier.notifyEdgeUpdate(context, managedObjectPath,
                                        previousRefId.as(resourcePath()), previousValue.get(FIELD_ID).asString())
                        .then(ignored -> actionResponse);
            }
            
            return actionResponse.asPromise();
        };
    }
    
    ResourcePath getOriginResourcePath(Context context) {
        // Throws if the context chain holds no OriginResourceContext.
        return objectType.child(getOriginResourceId(context));
    }

    String getOriginResourceId(Context context) {
        return context.asContext(OriginResourceContext.class).getOriginResourceId();
    }

    ResourcePath getOriginResourcePath(String managedObjectId) {
        return objectType.child(managedObjectId);
    }

    /**
     * Return a connection.
     *
     * @return a connection to the repository.
     */
    protected Promise<Connection, ResourceException> getConnectionAsync() {
        return connectionFactory.getConnectionAsync();
    }

    protected Promise<Connection, ResourceException> getPrivilegedConnectionAsync(Context context) {
        return connectionFactory.getPrivilegedConnectionAsync(context);
    }

    AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> formatResponseFunction(Context context,
            ResourcePath managedObjectPath) {
        return formatMarshaller.formatResponseFunction(context, managedObjectPath);
    }

    public static ResourcePath getResourceContainer(ResourcePath fullResourcePath) {
        // something like managed/user or managed/user/uuid
        return fullResourcePath.size() > 1 ? fullResourcePath.head(fullResourcePath.size() - 1) : fullResourcePath;
    }

    public static String getResourceId(ResourcePath fullResourcePath) {
        return fullResourcePath.leaf();
    }

    static ResourcePath getFullVertexPath(String resourceContainer, String resourceId) {
        return resourcePath(resourceContainer).child(resourceId);
    }

    OriginResourceContext originResourceContext(Context context, String originResourceId) {
        return originResourceContext(context, originResourceId, false, Collections.emptyList());
    }

    private OriginResourceContext originResourceContext(Context context, String originResourceId,
            boolean relationshipEndpointInvoked, List<JsonPointer> requestFields) {
        return new OriginResourceContext(context, objectType, originResourceId, relationshipSchema.getName(),
                relationshipSchema.hasReverseRelationship(), relationshipSchema.getReversePropertyName(),
                relationshipEndpointInvoked, requestFields, areRelationshipsRequested(requestFields));
    }

    OriginResourceContext originResourceContext(Context context, Request request) {
        return originResourceContext(context,
                getOriginResourceIdFromTemplateVariable(context),
                true, request.getFields());
    }

    OriginResourceContext originResourceContext(Context context, QueryRequest request) {
        return new OriginResourceContext(context, objectType, getOriginResourceIdFromTemplateVariable(context),
                relationshipSchema.getName(), relationshipSchema.hasReverseRelationship(),
                relationshipSchema.getReversePropertyName(), true, request.getFields(),
                areRelationshipsRequested(request.getFields()),
                request.getQueryFilter());
    }

    private boolean areRelationshipsRequested(List<JsonPointer> requestFields) {
        return relationshipSchema.getResourceCollectionPaths().stream()
                .map(schemaService::getSchema)
                .flatMap(Optional::stream)
                .anyMatch(pathSchema -> requestFields.stream()
                        .anyMatch(fieldPtr -> isRelationshipRequested(fieldPtr, pathSchema)));
    }

    @VisibleForTesting
    boolean isRelationshipRequested(JsonPointer fieldPtr, Schema pathSchema) {
        // A field counts as requested when it is the all/empty field and a relationship is
        // returned by default, when it starts with the all-relationships pointer, or when its
        // first segment names a relationship field; an empty pointer skips the last test.
        return isMissingReturnByDefaultFields(fieldPtr, pathSchema) ||
                fieldPtr.toString().startsWith(SchemaField.FIELD_ALL_RELATIONSHIPS.toString()) ||
                !fieldPtr.isEmpty() && pathSchema.getRelationshipFields().contains(JsonPointer.ptr(fieldPtr.get(0)));
    }

    /**
     * Indicates whether the requested field is the "all" or empty field and the schema has a relationship
     * field that is returned by default.
     *
     * @param fieldPtr the requested field
     * @param schema the schema to check
     * @return whether a returnByDefault relationship field is implicitly requested
     */
    private boolean isMissingReturnByDefaultFields(JsonPointer fieldPtr, Schema schema) {
        if (!fieldPtr.equals(SchemaField.FIELD_ALL) && !fieldPtr.equals(SchemaField.FIELD_EMPTY)) {
            return false;
        }
        return schema.getFields().values().stream().anyMatch(schemaField -> schemaField.isRelationship() && schemaField.isReturnedByDefault());
    }

    private String getOriginResourceIdFromTemplateVariable(Context context) {
        // The router context chain is walked upward until one defines originResourceId; if none
        // does, null is returned.
        return context.as(UriRouterContext.class).map(uriRouterContext -> Optional.ofNullable(uriRouterContext.getUriTemplateVariables().get("originResourceId"))
                .orElseGet(() -> getOriginResourceIdFromTemplateVariable(context.getParent())))
                .orElse(null);
    }

    ResourceResponse prepareResponse(Context context, ResourceResponse resourceResponse,
            List<JsonPointer> requestFields) {
        // A response without _refResourceCollection finds no schema and is returned unfiltered.
        ResourcePath refResourcePath = resourceResponse.getContent().get("_refResourceCollection").as(resourcePath());
        Optional<Schema> schema = schemaService.getSchema(refResourcePath);
        if (schema.isPresent()) {
            Set<JsonPointer> filteringFields = new HashSet<>();
            // An empty field list adds nothing here, but containsOnlyExplicitEdgeFields may still
            // add the edge fields below.
            if (!requestFields.isEmpty()) {
                filteringFields.addAll(requestFields);
            }
            if (RelationshipUtil.fieldsIncludeEdgeWildcard(requestFields)) {
                filteringFields.addAll(RelationshipUtil.EDGE_FIELDS);
            }
            // Unless the caller asked only for explicit edge fields, edge fields and the
            // referenced resource's revision are always kept in the filtered output.
            if (!RelationshipUtil.containsOnlyExplicitEdgeFields(requestFields)) {
                filteringFields.addAll(RelationshipUtil.EDGE_FIELDS);
                filteringFields.add(RelationshipUtil.REFERENCE_RESOURCE_REV_PTR);
            }
            JsonValue filteredJson = contentFilteringSupport.filter(
                    context, resourceResponse.getContent().get("_refResourceCollection").as(resourcePath()),
                    resourceResponse.getContent(),
                    filteringFields);
            ResourceResponse response = newResourceResponse(resourceResponse.getId(),
                    resourceResponse.getRevision(), filteredJson);
            // The slash field marks the response as carrying the already-filtered content.
            response.addField(SchemaField.FIELD_SLASH);
            return response;
        }
        return resourceResponse;
    }

}
