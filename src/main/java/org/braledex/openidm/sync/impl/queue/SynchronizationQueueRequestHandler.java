package org.braledex.openidm.sync.impl.queue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.braledex.api.annotations.Delete;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Queries;
import org.braledex.api.annotations.Query;
import org.braledex.api.annotations.Read;
import org.braledex.api.annotations.RequestHandler;
import org.braledex.api.annotations.Schema;
import org.braledex.api.enums.QueryType;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.JsonValueFunctions;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.router.api.RouteService;
import org.braledex.openidm.schema.contentfilter.ContentFilteringSupport;
import org.braledex.openidm.sync.SynchronizationEvent;
import org.braledex.openidm.sync.impl.api.SyncQueueHandlerEvent;
import org.braledex.services.context.Context;
import org.braledex.util.Function;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.braledex.util.query.QueryFilter;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * A request handler which provides query and delete functionality for the synchronization queue.  Queue objects are
 * inherently sensitive, as they provide a full detailed representation of data movements in an <br />
 * - "oldObject" and <br />
 * - "newObject" <br />
 * fashion.  In order to prevent this sensitive information from being improperly disclosed, field values are filtered
 * based on the schema configuration for the resource collection for the sync event.  In order to remove from the queue,
 * the resource ID for an event must be provided explicitly, as collection-wide deletes are not allowed.
 */
@Component(name = SynchronizationQueueRequestHandler.NAME,
        reference = @Reference(name = "ref_SyncQueueReqHandler_RepoService",
                service = RouteService.class,
                target = "(openidm.router.prefix=repo/*)"))
@ServiceVendor("BraleDex AS.")
@ServiceDescription("Synchronization Queue Request Handler")
@RouterPrefix("sync/queue/*")
@RequestHandler(
        @Handler(
                id = "syncQueueRequestHandler:0",
                title = "Synchronization Queue",
                description = "Endpoint for querying and deleting sync queue events via (C)REST",
                resourceSchema = @Schema(fromType = SyncQueueHandlerEvent.class),
                mvccSupported = false
        )
)
public class SynchronizationQueueRequestHandler implements org.braledex.json.resource.RequestHandler {

    static final String NAME = "org.braledex.openidm.sync.impl.queue.requesthandler";

    // This set limits both the fields a query filter may name and the fields copied into every
    // response.
    @VisibleForTesting
    static final Set<JsonPointer> VALID_QUERY_FIELDS = new HashSet<>(Arrays.asList(JsonPointer.ptr("_id"),
            SynchronizationEvent.MAPPING_PTR, JsonPointer.ptr("nodeId"), JsonPointer.ptr("resourceCollection"),
            JsonPointer.ptr("resourceId"), JsonPointer.ptr("state"),
            JsonPointer.ptr("syncAction"), SynchronizationEvent.CREATE_DATE_PTR));

    /**
     * The location of the old object within a queue object.
     */
    @VisibleForTesting
    static final JsonPointer OLD_OBJECT = JsonPointer.ptr("oldObject");

    /**
     * The location of the new object within a queue object.
     */
    @VisibleForTesting
    static final JsonPointer NEW_OBJECT = JsonPointer.ptr("newObject");

    /**
     * The location of the resource collection within a queue object.
     */
    static final JsonPointer RESOURCE_COLLECTION_PTR = JsonPointer.ptr("resourceCollection");

    // These are added to narrowed query field lists because pruneValidFields reads them.
    private static final Set<JsonPointer> REQUIRED_FIELDS = Set.of(
            RESOURCE_COLLECTION_PTR, OLD_OBJECT, NEW_OBJECT);

    private static final QueryFilterValidator VALIDATOR = new QueryFilterValidator();

    private final ConnectionFactory connectionFactory;
    private final ContentFilteringSupport contentFilteringSupport;

    /**
     * Creates a new synchronization queue request handler.
     *
     * @param connectionFactory the connection factory used to access the repo
     * @param contentFilteringSupport utility for removing fields not permitted by the schema
     */
    @Activate
    public SynchronizationQueueRequestHandler(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)") ConnectionFactory connectionFactory,
            @Reference ContentFilteringSupport contentFilteringSupport) {
        this.connectionFactory = connectionFactory;
        this.contentFilteringSupport = contentFilteringSupport;
    }

    /**
     * Reads an event by the resource ID from the request.
     *
     * @param context the request context
     * @param request the request associated with this request
     * @return the promise of a response which contains the event of interest
     */
    @Read(operationDescription = @Operation(description = "Read an event in the queue"))
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        // Only the leaf of the request path is used, so the read always targets an event in the
        // repo queue collection, whatever path the caller sends.
        var readRequest = Requests.newReadRequest(SynchronizationQueueService.REPO_QUEUE_COLLECTION,
                request.getResourcePathObject().leaf());
        return connectionFactory
                .getConnectionAsync()
                .thenAsync(connection -> connection.readAsync(context, readRequest))
                .then(pruneResponse(context));
    }

    /**
     * Deletes an event by the resource ID from the request.
     *
     * @param context the request context
     * @param request the request associated with this request
     * @return the promise of a response with the deleted event, otherwise an exception
     */
    @Delete(operationDescription = @Operation(description = "Remove an event from the queue"))
    public Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        // Only the leaf is used as the event ID. A request on the collection itself has no event
        // ID, so there is no way to delete the whole queue.
        var deleteRequest = Requests.newDeleteRequest(SynchronizationQueueService.REPO_QUEUE_COLLECTION,
                request.getResourcePathObject().leaf());
        return connectionFactory
                .getConnectionAsync()
                .thenAsync(connection -> connection.deleteAsync(context, deleteRequest))
                .then(pruneResponse(context));
    }

    /**
     * Queries the synchronization queue for discrete events which match the query request criteria.
     *
     * @param context the request context
     * @param request the query request
     * @param handler the handler which will handle each result from the query
     * @return the promise of the query request
     */
    @Queries({
            @Query(operationDescription = @Operation(description = "Retrieve all entries from the queue"),
                    type = QueryType.ID,
                    id = "query-all"),
            @Query(operationDescription = @Operation(description = "Query the current state of the sync queue"),
                    type = QueryType.FILTER,
                    queryableFields = {"_id", "mapping", "nodeId", "resourceCollection",
                            "resourceId", "state", "syncAction", "createDate"})
    })
    public Promise<QueryResponse, ResourceException> handleQuery(Context context,
                                                                 QueryRequest request,
                                                                 QueryResourceHandler handler) {
        var queryRequest = Requests.copyOfQueryRequest(request);
        queryRequest.setResourcePath(SynchronizationQueueService.REPO_QUEUE_COLLECTION);

        // only allow queryId query-all or queryFilter
        if (request.getQueryId() != null && "query-all".equals(request.getQueryId())) {
            // The caller's queryId is dropped and replaced by a filter matching every event, so
            // the repo never sees a queryId from this endpoint.
            queryRequest.setQueryId(null);
            queryRequest.setQueryFilter(QueryFilter.alwaysTrue());
        } else if (queryRequest.getQueryFilter() == null) {
            // With neither query-all nor a filter, any other queryId or a raw query expression is
            // refused here, before any repo access.
            return new NotSupportedException("Only queryId query-all or queryFilters are supported").asPromise();
        } else if (!queryRequest.getQueryFilter().accept(VALIDATOR, VALID_QUERY_FIELDS)) {
            return new BadRequestException("Invalid queryFilter fields").asPromise();
        }
        if (!queryRequest.getFields().isEmpty()) {
            // An empty field list means the repo returns every field, so the required fields are
            // only added when the caller narrowed the list.
            var requestFields = queryRequest.getFields();
            // need to include resourceCollection and new/oldObject fields to perform schema-based field filtering
            REQUIRED_FIELDS.stream()
                    .filter(Predicate.not(requestFields::contains))
                    .forEach(queryRequest::addField);
        }

        // Every result passes through pruneResponse before reaching the caller's handler, so only
        // pruned events are ever handed out.
        return connectionFactory
                .getConnectionAsync()
                .thenAsync(connection ->
                        connection.queryAsync(context, queryRequest,
                                resp -> handler.handleResource(pruneResponse(context, resp))));
    }

    /**
     * A function which returns a pruned version of the resource response.
     *
     * @param context the request context
     * @return a function which returns the resource response as a function of another resource response
     */
    private Function<ResourceResponse, ResourceResponse, ResourceException> pruneResponse(Context context) {
        return resourceResponse -> pruneResponse(context, resourceResponse);
    }

    /**
     * A function which returns a pruned version of the resource response.
     * @param context the request context
     * @param resourceResponse the resource response from the repo
     * @return the resource response with only the valid query fields and the schema-filtered old and new objects
     */
    private ResourceResponse pruneResponse(Context context, ResourceResponse resourceResponse) {
        // The ID and revision are kept from the repo response, while the content is rebuilt from
        // the allowed fields only.
        return Responses.newResourceResponse(resourceResponse.getId(), resourceResponse.getRevision(),
                pruneValidFields(context, resourceResponse.getContent()));
    }

    /**
     * Removes private fields from the sync queue event.
     *
     * @param context the request context
     * @param object the full sync queue event
     * @return the filtered sync queue event
     */
    private JsonValue pruneValidFields(Context context, JsonValue object) {
        // The result starts empty and only listed fields are copied into it, so any other field
        // stored on the event is dropped.
        var pruned = JsonValue.json(JsonValue.object());
        for (JsonPointer field : VALID_QUERY_FIELDS) {
            // A field missing from the event is copied as a null value rather than being skipped.
            pruned.put(field, object.get(field));
        }
        // Each object is filtered against the schema of the event's own resource collection, so
        // which fields survive depends on that collection's configuration.
        pruned.put(OLD_OBJECT, contentFilteringSupport
                .filter(context,
                        object.get(RESOURCE_COLLECTION_PTR).as(JsonValueFunctions.resourcePath()),
                        object.get(OLD_OBJECT), Collections.emptyList()));
        // This is filtered the same way as oldObject, against the same resource collection.
        pruned.put(NEW_OBJECT, contentFilteringSupport
                .filter(context,
                        object.get(RESOURCE_COLLECTION_PTR).as(JsonValueFunctions.resourcePath()),
                        object.get(NEW_OBJECT), Collections.emptyList()));
        return pruned;
    }
}
