/*
 * Serves array-valued relationship fields. It reads every edge attached to one origin resource,
 * validates the entries newly added to a relationship array, and turns client queries against the
 * relationship endpoint into queries on the repository relationships path. readEdgeContainerState
 * builds a named-relationship query context and passes a collecting handler to queryCollection.
 * The function that queryCollection returns runs only once a connection is available. That
 * function uses createInternalRequest to reject unsupported query forms and to copy paging,
 * sorting and extra parameters. It then formats each repository row through the inherited format
 * marshaller before the caller's handler sees it.
 */
package org.braledex.openidm.relationship;

import java.util.HashSet;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.Connection;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.SortKey;
import org.braledex.json.resource.http.HttpUtils;
import org.braledex.openidm.context.NamedRelationshipQueryContext;
import org.braledex.openidm.context.OriginResourceContext;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.relationship.impl.notify.EdgeToVertexNotifier;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.schema.SchemaService;
import org.braledex.openidm.schema.contentfilter.ContentFilteringSupport;
import org.braledex.openidm.util.RelationshipUtil;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EdgeCollectionInternals extends EdgeInternals {
    private static final Logger logger = LoggerFactory.getLogger(EdgeCollectionInternals.class);

    EdgeCollectionInternals(IDMConnectionFactory connectionFactory, ResourcePath objectType,
            SchemaField relationshipSchema, EdgeToVertexNotifier edgeToVertexNotifier,
            RelationshipValidator relationshipValidator, TemporalConstraintsHandler edgeTemporalConstraintsHandler,
            RelationshipModificationAudit audit, MetricsCollector metricsCollector,
            SchemaService schemaService, ContentFilteringSupport contentFilteringSupport) {
        super(connectionFactory, objectType, relationshipSchema, edgeToVertexNotifier, relationshipValidator,
                edgeTemporalConstraintsHandler, audit, metricsCollector, schemaService, contentFilteringSupport);
    }

    /**
     * Collects the formatted content of every relationship row for the resource into one JSON
     * array and times the work under the relationship.get-relationship-value-for-resource metric.
     * The promise yields the array only after the whole query has finished.
     */
    Promise<JsonValue, ResourceException> readEdgeContainerState(Context context, String resourceId) {
        return metricsCollector.time(eventName("relationship.get-relationship-value-for-resource"), () -> {
            final OriginResourceContext originResourceContext = originResourceContext(context, resourceId);

            Context namedRelationshipQueryContext = new NamedRelationshipQueryContext(
                    originResourceContext,
                    originResourceContext.getOriginResourceCollection(),
                    originResourceContext.getOriginResourceId(),
                    originResourceContext.getOriginResourceProperty());

            QueryRequest queryRequest = Requests.newQueryRequest(REPO_RELATIONSHIPS_PATH)
                    .setQueryFilter(RelationshipUtil.findRelationshipsForResourceQueryFilter(originResourceContext));

            // The query handler below fills this array. Nothing reads it until the query response
            // arrives, so the array is complete when it is returned. With no matching edges the
            // result is an empty array.
            JsonValue buf = JsonValue.json(JsonValue.array());

            return getConnectionAsync()
                    .thenAsync(queryCollection(namedRelationshipQueryContext, queryRequest, (resourceResponse) -> {
                        buf.add(resourceResponse.getContent());
                        // Returning true lets the query continue with the next row, so every match
                        // is collected.
                        return true;
                    }))
                    .thenAsync(queryResponse -> Promises.newResultPromise(buf));
        });
    }
    /**
     * Validates only the entries of newValue that were not already in oldValue, so unchanged
     * entries are not validated again. Duplicates inside newValue are checked first. Example: old
     * [A, B] and new [B, C] leads to validation of C only. Any failure is thrown from here as a
     * ResourceException.
     */
    void validateRelationshipField(Context context,
            JsonValue oldValue,
            JsonValue newValue,
            ResourcePath referrerId,
            boolean performDuplicateAssignmentCheck) throws ResourceException {
        relationshipValidator.checkForDuplicateRelationshipsInInvocationState(newValue);
        // Build set of old references for lookup
        Set<RelationshipEqualityHash> oldReferences = new HashSet<>();
        // When oldValue is null the set stays empty, and every new entry is validated.
        if (oldValue.isNotNull()) { // may be NullNode
            for (JsonValue oldItem : oldValue) { // may be array or single object
                oldReferences.add(new RelationshipEqualityHash(oldItem));
            }
        }

        // Validate entries that do not exist in previous value
        for (JsonValue newItem : newValue) {
            if (!oldReferences.contains(new RelationshipEqualityHash(newItem))) {
                logger.debug("validating new relationship {} for {}: ", newItem, relationshipSchema.getName());
                // Each new entry is checked against the referrer and an origin context built from
                // the referrer's resource id. performDuplicateAssignmentCheck is passed through
                // unchanged.
                relationshipValidator.validateRelationship(newItem, referrerId, originResourceContext(context, getResourceId(referrerId)),
                        performDuplicateAssignmentCheck);
            }
        }
    }

    /**
     * Invokes a client handler with all resources matching a {@link QueryRequest} for the relationships of
     * the resources associated with this edge, formatted from the repo format.
     * <p><strong>Note:</strong> {@code queryId} and {@code queryExpression} are not supported.
     *
     * @param context the context
     * @param request the query to be invoked
     * @param clientHandler the query handler to call for each matching resource
     * @return a function that, given a connection, submits a queryCollection request and processes the response with
     * the client handler
     */
    AsyncFunction<Connection, QueryResponse, ResourceException> queryCollection(Context context,
            QueryRequest request,
            QueryResourceHandler clientHandler) {
        // The origin path and the repository request are built only when a connection is supplied.
        // A BadRequestException from createInternalRequest is therefore thrown out of this
        // function, not out of queryCollection itself.
        return connection -> {
            ResourcePath managedObjectPath = getOriginResourcePath(context);
            QueryRequest internalEdgeQueryRequest = createInternalRequest(request, managedObjectPath);

            // Each repository row is converted to managed form relative to the origin path and
            // then prepared against the caller's requested fields before the caller's handler sees
            // it. The handler's return value decides whether the query continues.
            return connection.queryAsync(context, internalEdgeQueryRequest,
                    resource -> clientHandler.handleResource(prepareResponse(context,
                            formatMarshaller.formatResponse(context, getOriginResourcePath(context), resource), request.getFields())));
        };
    }

    /**
     * Rebuilds the client query against the repository relationships path. It keeps only the query
     * filter, the paging settings (size, offset, cookie, total-count policy), the sort keys and
     * the additional parameters. Query expressions and query ids fail at once with a
     * BadRequestException, before anything is copied.
     */
    private QueryRequest createInternalRequest(QueryRequest userRequest, ResourcePath managedObjectPath)
            throws BadRequestException {
        if (userRequest.getQueryExpression() != null) {
            throw new BadRequestException(HttpUtils.PARAM_QUERY_EXPRESSION + " not supported");
        }

        if (userRequest.getQueryId() != null) {
            throw new BadRequestException("queryIds not supported.");
        }

        QueryRequest queryRequest = Requests.newQueryRequest(REPO_RELATIONSHIPS_PATH)
                .setQueryFilter(userRequest.getQueryFilter())
                .setPageSize(userRequest.getPageSize())
                .setPagedResultsOffset(userRequest.getPagedResultsOffset())
                .setPagedResultsCookie(userRequest.getPagedResultsCookie())
                .setTotalPagedResultsPolicy(userRequest.getTotalPagedResultsPolicy())
                .addSortKey(userRequest.getSortKeys().toArray(new SortKey[] {}));

        // Every additional parameter key the client sent is copied onto the repository query.
        for (String key : userRequest.getAdditionalParameters().keySet()) {
            queryRequest.setAdditionalParameter(key, userRequest.getAdditionalParameter(key));
        }

        return queryRequest;
    }
}
