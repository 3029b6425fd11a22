/*
 * Serves reads and filtered queries over the association entries of one reconciliation run by
 * forwarding them to a repository view and optionally joining each entry with the source and
 * target objects it names. The run is the reconId URI variable, and every entry query is ANDed
 * with reconId equal to it by ReconIdAugmentingQueryFilterVisitor. queryCollection picks a
 * strategy from the sourceQueryFilter, targetQueryFilter and queryMissingSide parameters: plain
 * pass-through, per-entry object lookup, a one-sided merge or a two-sided merge. Merges first load
 * matching objects into id-keyed maps, then page through entries and attach objects, with
 * QuerySide supplying side-specific field names. Results pass through a handler that turns a
 * stringified messageDetail into an object.
 */
package org.braledex.openidm.sync;

import static java.util.Optional.ofNullable;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValueFunctions.parseBoolean;
import static org.braledex.json.resource.Requests.newQueryRequest;
import static org.braledex.json.resource.Requests.newReadRequest;
import static org.braledex.json.resource.Responses.newQueryResponse;
import static org.braledex.util.Strings.isNullOrEmpty;
import static org.braledex.util.promise.Promises.newResultPromise;
import static org.braledex.util.promise.Promises.when;
import static org.braledex.util.query.QueryFilter.alwaysTrue;
import static org.braledex.util.query.QueryFilter.or;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Parameter;
import org.braledex.api.annotations.Queries;
import org.braledex.api.annotations.Query;
import org.braledex.api.annotations.Read;
import org.braledex.api.annotations.Schema;
import org.braledex.api.enums.ParameterSource;
import org.braledex.api.enums.QueryType;
import org.braledex.http.routing.UriRouterContext;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.QueryFilters;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.metrics.Timer;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.router.api.RouteService;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.Pair;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.ResultHandler;
import org.braledex.util.query.QueryFilter;
import org.braledex.util.query.QueryFilterVisitor;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a CollectionResourceProvider for association entries created by an ongoing (or past) reconciliation process.
 */
@CollectionProvider(details = @Handler(id = "reconciliationAssociationEntry:0",
        title = "Reconciliation Association Entry",
        description = "Provides Reconciliation Association Entry State.",
        mvccSupported = false,
        parameters = @Parameter(name = "reconId", type = "string", description = "Recon ID"),
        resourceSchema = @Schema(fromType = ReconAssociationEntry.class)
)
)
@ServiceVendor("Example Vendor")
@ServiceDescription("Reconciliation Association Entry Service")
@RouterPrefix("recon/assoc/{reconId}/entry")
@Component(
        name = ReconciliationAssociationEntryService.PID,
        service = { CollectionResourceProvider.class },
        reference = {
                @Reference(
                        name = "ref_ReconciliationAssociationEntryService_RepoService",
                        service = RouteService.class,
                        target = "(openidm.router.prefix=repo/*)"
                )
        }
)
public class ReconciliationAssociationEntryService implements CollectionResourceProvider {
    /**
     * Setup logging for the {@link ReconciliationAssociationEntryService}.
     */
    static final Logger logger = LoggerFactory.getLogger(ReconciliationAssociationEntryService.class);

    static final String PID = "org.braledex.openidm.recon.assoc.entry";
    static final String RECON_ASSOC_SYNC_CONFIG = "reconAssociation";
    static final String RECON_ASSOC_SYNC_CONFIG_EXCEPTION_PROCESSOR = "exceptionProcessor";
    static final String RECON_ASSOC_SYNC_CONFIG_MAX_ANALYSIS_RUNS_PER_MAPPING = "maxAnalysisRunsPerMapping";
    static final String RECON_ASSOC_SYNC_CONFIG_MAX_NON_ANALYSIS_RUNS_PER_MAPPING = "maxNonAnalysisRunsPerMapping";
    static final int MAX_COMPLETED_RECON_RUNS_PER_MAPPING = 1;
    // Page-size threshold for queryMissingSide: pages of at most this many entries (including an
    // unset size of 0) fetch missing objects per entry, while larger pages get an always-true
    // filter on the empty side in getSourceAndTargetQueryFilterStrings.
    private static final int MAX_PAGE_SIZE_FOR_MISSING_SIDE_AUGMENTATION = 50;

    // Field that scopes every entry query to one run; the filter visitor compares it with the
    // reconId URI variable.
    private static final JsonPointer RECON_ID_PTR = JsonPointer.ptr("reconId");
    private static final String SOURCE_ID_FIELD = "sourceObjectId";
    private static final String TARGET_ID_FIELD = "targetObjectId";
    // Identifier field of source and target objects; QuerySide.filterForResponse matches it
    // against an entry's sourceObjectId or targetObjectId.
    private static final JsonPointer ID_FIELD_PTR = JsonPointer.ptr("_id");
    // Keys under which the merged source and target objects are attached to an entry's content.
    static final JsonPointer SOURCE_PTR = JsonPointer.ptr("source");
    static final JsonPointer TARGET_PTR = JsonPointer.ptr("target");
    // Entry field holding the source collection path; QuerySide.SOURCE turns its string into a
    // ResourcePath.
    private static final JsonPointer SOURCE_RESOURCE_COLLECTION_PTR =
            JsonPointer.ptr("sourceResourceCollection");
    private static final JsonPointer TARGET_RESOURCE_COLLECTION_PTR =
            JsonPointer.ptr("targetResourceCollection");

    // Names of additional request parameters, each holding a filter string parsed with
    // QueryFilters.parse and run against the matching object collection.
    static final String SOURCE_QUERY_FILTER_PARAM = "sourceQueryFilter";
    static final String TARGET_QUERY_FILTER_PARAM = "targetQueryFilter";

    // Metric event names; getMergedQueryEventName places each under recon-assoc-entry and
    // merged-query.
    private static final String SOURCE_QUERY_EVENT = "query-source";
    private static final String TARGET_QUERY_EVENT = "query-target";
    private static final String MERGE_RESULTS_EVENT = "merge-results";
    private static final String PAGE_ASSOC_ENTRIES_EVENT = "page-assoc-entries";
    private static final String MERGED_QUERY_EVENT = "merged-query";
    private static final String RECON_ASSOC_ENTRIES_IDENTIFIER = "recon-assoc-entry";

    // Repository view backing both reads and queries; a read targets the child of this path named
    // by the entry id.
    static final String REPO_ASSOC_ENTRY_VIEW_PATH_STRING = "repo/recon/assoc/entry/view";
    static final ResourcePath REPO_ASSOC_ENTRY_VIEW_PATH =
            ResourcePath.resourcePath(REPO_ASSOC_ENTRY_VIEW_PATH_STRING);

    // Boolean additional parameter, parsed with parseBoolean and false when absent.
    static final String QUERY_MISSING_SIDE_PARAM = "queryMissingSide";

    // The visitor keeps no state, so one shared instance serves every request, with the reconId
    // passed on each call.
    private static final ReconIdAugmentingQueryFilterVisitor AUGMENTING_VISITOR =
            new ReconIdAugmentingQueryFilterVisitor();

    // A requested field of * returns all fields, so requestFieldsMissingField treats such a list
    // as unrestricted.
    private static final JsonPointer WILDCARD = JsonPointer.ptr("*");

    // Fields addObjectsToReconEntries needs in each entry to look up both sides; when the caller
    // restricts fields they are added to the request and stripped again before results go out.
    private static final List<JsonPointer> QUERY_REQUEST_FIELDS_NECESSARY_FOR_MISSING_SIDE_AUGMENTATION =
            List.of(
                    JsonPointer.ptr(SOURCE_ID_FIELD),
                    JsonPointer.ptr(TARGET_ID_FIELD),
                    SOURCE_RESOURCE_COLLECTION_PTR,
                    TARGET_RESOURCE_COLLECTION_PTR);

    // Router connection used for every read and query, both on the repository view and on source
    // and target collections.
    private final ConnectionFactory connectionFactory;

    // Times the merge phases under names built by getMergedQueryEventName.
    @Reference
    private MetricsCollector metricsCollector;

    /**
     * A new {@link ReconciliationAssociationEntryService} creation.
     *
     * @param connectionFactory Injected reference for the
     *                          {@code org.braledex.json.resource.ConnectionFactory} instance used to
     *                          perform read and query operations for the collection of association entry resources.
     */
    @Activate
    public ReconciliationAssociationEntryService(@Reference(
            target = "(component.name=org.braledex.openidm.router.internal)")
                                                         ConnectionFactory connectionFactory) {
        // Injected at activation with the internal router's factory; the metrics collector arrives
        // separately as a field reference.
        this.connectionFactory = connectionFactory;
    }

    @Read(operationDescription = @Operation(description = "Reads a recon association entry."))
    @Override
    public Promise<ResourceResponse, ResourceException> readInstance(Context context, String resourceId,
                                                                     ReadRequest request) {
        // The copy leaves the caller's request unchanged while the path is redirected, e.g.
        // resourceId abc becomes repo/recon/assoc/entry/view/abc.
        ReadRequest readRequest = Requests.copyOfReadRequest(request);
        readRequest.setResourcePath(REPO_ASSOC_ENTRY_VIEW_PATH.child(resourceId));
        // After the read, messageDetail is parsed in place from a string into an object before the
        // response is returned.
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.readAsync(context, readRequest))
                .then(response -> deserializeMessageDetail(response));
    }

    @Queries(
            @Query(
                    type = QueryType.FILTER,
                    operationDescription = @Operation(
                            description = "Queries recon association status.",
                            parameters = {
                                    @Parameter(
                                            name = "sourceQueryFilter",
                                            type = "string",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false,
                                            description = "Optional query filter that merges entries with source "
                                                    + "objects"
                                    ),
                                    @Parameter(
                                            name = "targetQueryFilter",
                                            type = "string",
                                            source = ParameterSource.ADDITIONAL,
                                            required = false,
                                            description = "Optional query filter that merges entries with target "
                                                    + "objects"
                                    )
                            }
                    )
            )
    )
    @Override
    public Promise<QueryResponse, ResourceException> queryCollection(Context context, QueryRequest request,
                                                                     QueryResourceHandler handler) {
        // Requests without a query filter are rejected, because every strategy below rewrites or
        // reuses the filter.
        if (request.getQueryFilter() == null) {
            return new NotSupportedException("Only queryFilters are supported").asPromise();
        }

        // The value decides both whether objects are looked up per entry and, for pages above 50,
        // whether an empty side gets an always-true filter.
        boolean queryMissingSide = json(request.getAdditionalParameter(QUERY_MISSING_SIDE_PARAM))
                .defaultTo(false)
                .as(parseBoolean());

        Pair<String, String> sourceAndTargetFilter = getSourceAndTargetQueryFilterStrings(
                request,
                queryMissingSide
        );
        String sourceFilter = sourceAndTargetFilter.getFirst();
        String targetFilter = sourceAndTargetFilter.getSecond();

        // Neither side filter. With queryMissingSide a page here is never above 50, since larger
        // pages get a source filter of true, so e.g. pageSize 20 goes to per-entry lookup; without
        // queryMissingSide entries come back as stored.
        if (isNullOrEmpty(sourceFilter) && isNullOrEmpty(targetFilter)) {
            if (queryMissingSide && request.getPageSize() <= MAX_PAGE_SIZE_FOR_MISSING_SIDE_AUGMENTATION) {
                return addObjectsToReconEntries(context, request, handler);
            }
            return noMergeQuery(context, request, handler);
        } else if (isNullOrEmpty(targetFilter)) {
            // Only a source filter: the first matching entry is read just for its collection
            // paths, then source objects are queried and the target side is filled per entry when
            // queryMissingSide is set; no matching entry gives an empty response.
            return getFirstReconAssocEntry(context, request.getQueryFilter())
                    .thenAsync(firstEntry -> firstEntry
                        .map(entry -> singleMergeQuery(
                                context,
                                request,
                                handler,
                                QueryFilters.parse(sourceFilter),
                                entry,
                                QuerySide.SOURCE,
                                QuerySide.TARGET,
                                queryMissingSide,
                                getMergedQueryEventName(SOURCE_QUERY_EVENT)
                        ))
                        .orElseGet(() -> newQueryResponse().asPromise()));
        } else if (isNullOrEmpty(sourceFilter)) {
            // Only a target filter: mirror of the source case, querying target objects and filling
            // the source side per entry when requested.
            return getFirstReconAssocEntry(context, request.getQueryFilter())
                    .thenAsync(firstEntry -> firstEntry
                            .map(entry -> singleMergeQuery(
                                    context,
                                    request,
                                    handler,
                                    QueryFilters.parse(targetFilter),
                                    entry,
                                    QuerySide.TARGET,
                                    QuerySide.SOURCE,
                                    queryMissingSide,
                                    getMergedQueryEventName(TARGET_QUERY_EVENT)
                                ))
                            .orElseGet(() -> newQueryResponse().asPromise()));
        } else {
            // Both filters, from the caller or completed with true for a page above 50: both
            // collections are queried and only entries matching both are returned, using
            // collection paths from the first matching entry.
            return getFirstReconAssocEntry(context, request.getQueryFilter())
                    .thenAsync(firstEntry -> firstEntry
                            .map(entry -> doubleMergeQuery(
                                    context,
                                    request,
                                    handler,
                                    QueryFilters.parse(sourceFilter),
                                    ResourcePath.resourcePath(entry.get(SOURCE_RESOURCE_COLLECTION_PTR)
                                            .asString()),
                                    QueryFilters.parse(targetFilter),
                                    ResourcePath.resourcePath(entry.get(TARGET_RESOURCE_COLLECTION_PTR)
                                            .asString())
                                ))
                        .orElseGet(() -> newQueryResponse().asPromise()));
        }
    }

    // When queryMissingSide is set, the page size exceeds 50 and a side is empty, that side
    // becomes "true". If both are empty only the source is filled, so pageSize 100 with neither
    // filter yields ("true", empty) and leads to a single merge over all source objects.
    Pair<String, String> getSourceAndTargetQueryFilterStrings(QueryRequest request,
                                                                      boolean queryMissingSide) {
        String sourceFilter = request.getAdditionalParameter(SOURCE_QUERY_FILTER_PARAM);
        String targetFilter = request.getAdditionalParameter(TARGET_QUERY_FILTER_PARAM);
        // large pages fill in the missing side with an always-true filter instead of per-entry augmentation
        if ((isNullOrEmpty(sourceFilter) || isNullOrEmpty(targetFilter)) && queryMissingSide
                && request.getPageSize() > MAX_PAGE_SIZE_FOR_MISSING_SIDE_AUGMENTATION) {
            if (isNullOrEmpty(sourceFilter)) {
                sourceFilter = "true";
            } else {
                targetFilter = "true";
            }
        }

        return Pair.of(sourceFilter, targetFilter);
    }

    // Pass-through: the copied request keeps the caller's paging and fields, only its path and
    // reconId-scoped filter change, and each result just gets messageDetail parsed.
    private Promise<QueryResponse, ResourceException> noMergeQuery(Context context, QueryRequest request,
                                                                   QueryResourceHandler handler) {
        QueryRequest queryRequest = Requests.copyOfQueryRequest(request);
        queryRequest.setResourcePath(REPO_ASSOC_ENTRY_VIEW_PATH);
        queryRequest.setQueryFilter(
                augmentQueryFilterWithReconId(context, queryRequest.getQueryFilter())
        );
        final QueryResourceHandler formattingHandler = jsonFormattingResourceHandler(handler);
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.queryAsync(context, queryRequest, formattingHandler));
    }

    // Returns the requested page of entries with both sides' objects attached: entries are
    // buffered, grouped by source and target id, both collections are queried concurrently, and
    // only then are entries handed to the caller in repository order.
    private Promise<QueryResponse, ResourceException> addObjectsToReconEntries(Context context, QueryRequest request,
                                                                               QueryResourceHandler handler) {
        QueryRequest queryRequest = Requests.copyOfQueryRequest(request);
        queryRequest.setResourcePath(REPO_ASSOC_ENTRY_VIEW_PATH);
        queryRequest.setQueryFilter(
                augmentQueryFilterWithReconId(context, queryRequest.getQueryFilter())
        );

        // The lookup fields are added to a restricted field list; the original list is kept so
        // fieldFilteringResourceHandler can remove them from the output.
        final List<JsonPointer> preAugmentationRequestFields =
                augmentQueryRequestFieldsForMissingSideQueries(queryRequest);

        // Insertion order keeps the repository's result order; entries with the same source and
        // target id pair replace one another.
        final Map<Pair<JsonValue, JsonValue>, ResourceResponse> reconAssocEntries = new LinkedHashMap<>();
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.queryAsync(context, queryRequest, resourceResponse -> {
                    reconAssocEntries.put(
                            Pair.of(
                                resourceResponse.getContent().get(SOURCE_ID_FIELD),
                                resourceResponse.getContent().get(TARGET_ID_FIELD)
                            ),
                            resourceResponse
                    );
                    // Returning true keeps the query going so the whole page is buffered.
                    return true;
                }))
                .thenAsync(queryResponse -> {
                    // Nothing matched: the repository response, with its cookie, is returned and
                    // no object queries run.
                    if (reconAssocEntries.isEmpty()) {
                        return newResultPromise(queryResponse);
                    }

                    // Collection paths are taken from the first entry and used for every entry of
                    // the page.
                    final JsonValue firstEntry = reconAssocEntries.values().stream().findFirst().get().getContent();

                    final Map<String, ResourceResponse> sourceEntries = new HashMap<>();
                    final Map<String, ResourceResponse> targetEntries = new HashMap<>();

                    // An entry with a null id on one side is left out of that side's map and so
                    // gets no object looked up for that side.
                    reconAssocEntries.forEach((key, value) -> {
                        if (key.getFirst().isNotNull()) {
                            sourceEntries.put(key.getFirst().asString(), value);
                        }

                        if (key.getSecond().isNotNull()) {
                            targetEntries.put(key.getSecond().asString(), value);
                        }
                    });

                    // Both sides are looked up together and when waits for both; augmentation is
                    // forced on because this path is only taken with queryMissingSide.
                    return when(
                        missingSideAugmentation(true, context, sourceEntries, firstEntry, QuerySide.SOURCE)
                            .apply(queryResponse),
                        missingSideAugmentation(true, context, targetEntries, firstEntry, QuerySide.TARGET)
                            .apply(queryResponse)
                    ).then(ignored -> queryResponse);
                })
                .then(queryResponse -> {
                    // Entries are emitted only after both lookups; the added lookup fields are
                    // removed first, then messageDetail is parsed.
                    reconAssocEntries.values().forEach(
                            fieldFilteringResourceHandler(
                                    preAugmentationRequestFields,
                                    jsonFormattingResourceHandler(handler)
                            )::handleResource
                    );
                    return queryResponse;
                });
    }

    // Adds each lookup field a restricted list lacks and returns the list as it was. Example:
    // fields [reconId] gains sourceObjectId, targetObjectId and both collection fields; an empty
    // list or one containing * is left alone because all fields come back anyway.
    private List<JsonPointer> augmentQueryRequestFieldsForMissingSideQueries(QueryRequest queryRequest) {
        final List<JsonPointer> oldRequestFields = new ArrayList<>(queryRequest.getFields());
        for (JsonPointer field : QUERY_REQUEST_FIELDS_NECESSARY_FOR_MISSING_SIDE_AUGMENTATION) {
            if (requestFieldsMissingField(oldRequestFields, field)) {
                queryRequest.addField(field);
            }
        }
        return oldRequestFields;
    }

    // One-sided merge: queries the queriedSide collection, keeps entries whose queriedSide id is
    // among the results (or every entry when the filter is always true), attaches that object, and
    // fills the augmentedSide object before emitting if queryMissingSide is set.
    private Promise<QueryResponse, ResourceException> singleMergeQuery(Context context,
                                                                       QueryRequest request,
                                                                       QueryResourceHandler handler,
                                                                       QueryFilter<JsonPointer> resourceFilter,
                                                                       JsonValue assocEntry,
                                                                       QuerySide queriedSide,
                                                                       QuerySide augmentedSide,
                                                                       boolean queryMissingSide,
                                                                       Name resourceQueryEvent) {
        return metricsCollector.time(
                resourceQueryEvent,
                () -> queryResourceCollection(
                        context,
                        queriedSide.getResourceCollection(assocEntry),
                        resourceFilter
                )
        ).thenAsync(queryResult -> {
            Map<String, JsonValue> resourceMap = queryResult;

            // No objects on the queried side means no entry can match, so the entry scan is
            // skipped.
            if (resourceMap.isEmpty()) {
                return newQueryResponse().asPromise();
            }

            // Offset and page size are applied here, counting only entries that pass the object
            // match. Example: offset 2, page size 3: the first two matches see 2 and 1 and are
            // skipped, the next three are handled, and a sixth sees 3 and is dropped.
            AtomicInteger recordsToSkip = new AtomicInteger(request.getPagedResultsOffset());
            AtomicInteger resultsHandledCounter = new AtomicInteger();

            // Entries with an id on the other side wait here, keyed by that id, until the other
            // side's objects are fetched.
            final Map<String, ResourceResponse> resources = new HashMap<>();

            final QueryResourceHandler formattingHandler = jsonFormattingResourceHandler(handler);

            // pageReconAssocEntries blocks until all its pages are read, so resources is already
            // filled when missingSideAugmentation below builds its filter from it.
            return pageReconAssocEntries(context, request, resultsHandledCounter, resource -> {
                JsonValue resourceContent = resource.getContent();
                // The entry's id on the queried side decides the match against the object map.
                String resourceId = resourceContent.get(queriedSide.getIdField()).asString();
                if ((resourceMap.containsKey(resourceId) || resourceFilter.equals(alwaysTrue()))
                        && recordsToSkip.getAndDecrement() <= 0
                        && (request.getPageSize() == 0 || resultsHandledCounter.getAndIncrement()
                            < request.getPageSize())) {
                    // When the always-true filter lets through an entry whose id has no object,
                    // null is stored for that side.
                    resourceContent.put(
                            queriedSide.getObjectField(),
                            resourceMap.get(resourceId) != null
                                    ? resourceMap.get(resourceId).asMap()
                                    : null);
                    // An entry with no id on the other side has nothing to fetch and is emitted at
                    // once, so it can arrive ahead of the buffered entries.
                    if (resourceContent.get(augmentedSide.getIdField()).isNull()) {
                        formattingHandler.handleResource(resource);
                    } else {
                        resources.put(
                                resourceContent.get(augmentedSide.getIdField()).asString(),
                                resource
                        );
                    }
                }
                // Always continue, so paging can fill the page even when many entries are skipped.
                return true;
            }).thenAsync(
                missingSideAugmentation(queryMissingSide, context, resources, assocEntry, augmentedSide)
            ).thenOnResult(ignored -> resources.values().forEach(formattingHandler::handleResource));
        });
    }

    // Each result gets messageDetail parsed just before being passed on; the wrapped handler's
    // return value still decides whether streaming continues.
    private QueryResourceHandler jsonFormattingResourceHandler(final QueryResourceHandler handler) {
        return resourceResponse -> {
            deserializeMessageDetail(resourceResponse);
            return handler.handleResource(resourceResponse);
        };
    }

    // Rewrites messageDetail in place and returns the same response object.
    private ResourceResponse deserializeMessageDetail(final ResourceResponse response) {
        final JsonValue content = response.getContent();
        content.put("messageDetail", transformMessageDetail(content.get("messageDetail")));
        return response;
    }

    // A string is parsed as JSON and its map used; an existing map is kept; any other value,
    // including an absent one, becomes null.
    private Map<String, Object> transformMessageDetail(final JsonValue messageDetail) {
        return messageDetail.isString()
                ? JsonUtil.parseStringified(messageDetail.asString()).asMap()
                : (messageDetail.isMap() ? messageDetail.asMap() : null);
    }

    // Strips only the lookup fields augmentQueryRequestFieldsForMissingSideQueries added, by
    // applying the same rule to the caller's original list, so fields the caller asked for
    // survive.
    private QueryResourceHandler fieldFilteringResourceHandler(final List<JsonPointer> preAugmentationQueryRequestFields,
                                                               final QueryResourceHandler handler) {
        return (resourceResponse) -> {
            for (JsonPointer field : QUERY_REQUEST_FIELDS_NECESSARY_FOR_MISSING_SIDE_AUGMENTATION) {
                if (requestFieldsMissingField(preAugmentationQueryRequestFields, field)) {
                    resourceResponse.getContent().remove(field);
                }
            }

            return handler.handleResource(resourceResponse);
        };
    }

    // True only when fields were restricted, * was not requested and this field was not listed.
    // Example: [] gives false, [*] gives false, [reconId] with sourceObjectId gives true.
    private boolean requestFieldsMissingField(final List<JsonPointer> requestFields, final JsonPointer field) {
        return !requestFields.isEmpty() && !requestFields.contains(WILDCARD) && !requestFields.contains(field);
    }

    // Two-sided merge: both collections are queried concurrently, and entries are kept only if
    // both ids match (a side with an always-true filter accepts any id), with offset and page size
    // applied as in singleMergeQuery; both objects come from the maps, so no further lookup runs.
    private Promise<QueryResponse, ResourceException> doubleMergeQuery(Context context,
                                                                       QueryRequest request,
                                                                       QueryResourceHandler handler,
                                                                       QueryFilter<JsonPointer> sourceFilter,
                                                                       ResourcePath sourceCollection,
                                                                       QueryFilter<JsonPointer> targetFilter,
                                                                       ResourcePath targetCollection) {
        return when(
                metricsCollector.time(
                        getMergedQueryEventName(SOURCE_QUERY_EVENT),
                        () -> queryResourceCollection(context, sourceCollection, sourceFilter)
                ),
                metricsCollector.time(
                        getMergedQueryEventName(TARGET_QUERY_EVENT),
                        () -> queryResourceCollection(context, targetCollection, targetFilter)
                )
        ).thenAsync(queryResults -> {
            List<Map<String, JsonValue>> results = queryResults;

            // One map is expected per promise passed to when; any other count is reported as an
            // internal error.
            if (results.size() != 2) {
                return new InternalServerErrorException("Missing resource collection result set").asPromise();
            }

            // Index 0 holds the source query and 1 the target query, matching the order given to
            // when.
            Map<String, JsonValue> sourceMap = results.get(0);
            Map<String, JsonValue> targetMap = results.get(1);

            // An empty map on either side ends the query with an empty response, even where that
            // side's filter is always true.
            if (sourceMap.isEmpty() || targetMap.isEmpty()) {
                return newQueryResponse().asPromise();
            }

            AtomicInteger recordsToSkip = new AtomicInteger(request.getPagedResultsOffset());
            AtomicInteger resultsHandledCounter = new AtomicInteger();

            final QueryResourceHandler formattingHandler = jsonFormattingResourceHandler(handler);

            return pageReconAssocEntries(context, request, resultsHandledCounter, resource -> {
                JsonValue resourceContent = resource.getContent();
                String sourceId = resourceContent.get(SOURCE_ID_FIELD).asString();
                String targetId = resourceContent.get(TARGET_ID_FIELD).asString();
                if ((sourceMap.containsKey(sourceId) || sourceFilter.equals(alwaysTrue()))
                        && (targetMap.containsKey(targetId) || targetFilter.equals(alwaysTrue()))
                        && recordsToSkip.getAndDecrement() <= 0
                        && (request.getPageSize() == 0 || resultsHandledCounter.getAndIncrement()
                            < request.getPageSize())) {
                    // An id missing from a map under an always-true filter leaves null for that
                    // side.
                    resourceContent.put(SOURCE_PTR, sourceMap.get(sourceId) != null
                            ? sourceMap.get(sourceId).asMap()
                            : null);
                    resourceContent.put(TARGET_PTR, targetMap.get(targetId) != null
                            ? targetMap.get(targetId).asMap()
                            : null);
                    formattingHandler.handleResource(resource);
                }

                return true;
            });
        });
    }

    // Limits the caller's filter to entries of the run named in the request URI; the visitor
    // decides how each filter kind is combined.
    @VisibleForTesting
    QueryFilter<JsonPointer> augmentQueryFilterWithReconId(Context context, QueryFilter<JsonPointer> requestFilter) {
        return requestFilter.accept(AUGMENTING_VISITOR, getReconIdFromContext(context));
    }

    // Reads the {reconId} segment of the router prefix from the router context found in the
    // context chain.
    static String getReconIdFromContext(Context context) {
        return context.asContext(UriRouterContext.class).getUriTemplateVariables().get("reconId");
    }

    // Finds one entry of this run matching the caller's filter, used only for its collection
    // paths; an empty Optional means none matched.
    private Promise<Optional<JsonValue>, ResourceException> getFirstReconAssocEntry(Context context,
                                                                                    QueryFilter<JsonPointer> entryFilter) {
        // Holder the lambda can fill, since it cannot assign a local; it stays null when the query
        // returns nothing.
        final JsonValue firstEntry = json(null);
        return connectionFactory.getConnectionAsync()
                .thenAsync(
                        connection -> connection.queryAsync(
                                context,
                                newQueryRequest(REPO_ASSOC_ENTRY_VIEW_PATH)
                                        .setQueryFilter(augmentQueryFilterWithReconId(context, entryFilter))
                                        .setPageSize(1),
                                resource -> {
                                    firstEntry.setObject(resource.getContent().asMap());
                                    // Returning false stops the query after the first result.
                                    return false;
                                }
                        )
                )
                .then(ignored -> ofNullable(firstEntry.getObject()).map(JsonValue::new));
    }

    // Runs the filter on a source or target collection and collects every object by _id, later
    // objects replacing earlier ones with the same _id; no match gives an empty map.
    private Promise<Map<String, JsonValue>, ResourceException> queryResourceCollection(Context context,
                                                                                       ResourcePath resourceCollection,
                                                                                       QueryFilter<JsonPointer>
                                                                                               resourceFilter) {
        final Map<String, JsonValue> results = new HashMap<>();
        return connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.queryAsync(
                        context,
                        newQueryRequest(resourceCollection).setQueryFilter(resourceFilter),
                        resource -> {
                            results.put(resource.getContent().get("_id").asString(), resource.getContent());
                            return true;
                        })
                ).then(ignored -> results);
    }

    // Reads entry pages from the view one after another, passing every entry to handler, and
    // follows the repository cookie until the counter the handler advances reaches the page size
    // or no cookie remains. Example: page size 10 with 4 entries handled on the first page fetches
    // the next page with its cookie; page size 0 reads exactly one page.
    private Promise<QueryResponse, ResourceException> pageReconAssocEntries(Context context,
                                                                            QueryRequest request,
                                                                            AtomicInteger resultsHandledCounter,
                                                                            QueryResourceHandler handler) {
        // Starts from the caller's cookie; the caller's offset is not sent because the handlers
        // apply it themselves.
        String reconQueryCookie = request.getPagedResultsCookie();
        // One timer covers the whole loop, while each page is also timed separately below.
        try (Timer timer = metricsCollector.getTimer(getMergedQueryEventName(MERGE_RESULTS_EVENT)).start()) {
            timer.silenceCompilerWarnings();
            do {
                QueryRequest entryQuery = newQueryRequest(REPO_ASSOC_ENTRY_VIEW_PATH)
                        .setQueryFilter(augmentQueryFilterWithReconId(context, request.getQueryFilter()))
                        .setPageSize(request.getPageSize())
                        .setPagedResultsCookie(reconQueryCookie);
                // getOrThrow waits for the page to finish so the loop condition sees the updated
                // counter, and its cookie drives the next page.
                reconQueryCookie = metricsCollector.<Promise<QueryResponse, ResourceException>>time(
                        getMergedQueryEventName(PAGE_ASSOC_ENTRIES_EVENT),
                        () -> connectionFactory.getConnectionAsync()
                                .thenAsync(
                                        connection -> connection.queryAsync(context, entryQuery, handler)
                                )
                ).getOrThrow().getPagedResultsCookie();
            } while (resultsHandledCounter.get() < request.getPageSize()
                    && !isNullOrEmpty(reconQueryCookie));
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting the failure as an internal server
            // error.
            Thread.currentThread().interrupt();
            return new InternalServerErrorException(e.getMessage(), e).asPromise();
        } catch (ResourceException e) {
            // A failed page ends the query with that error; entries already handed to the handler
            // remain delivered.
            return e.asPromise();
        }

        // Returns the last cookie so the caller can continue where the scan stopped; it is null or
        // empty when the view had no more pages.
        return newQueryResponse(reconQueryCookie).asPromise();
    }

    // Example: event query-source gives the name recon-assoc-entry, merged-query, query-source.
    private Name getMergedQueryEventName(String event) {
        return Name.name(RECON_ASSOC_ENTRIES_IDENTIFIER, MERGED_QUERY_EVENT, event);
    }

    // Builds the step that fills the missingSide object of each entry in mappedResources, which is
    // keyed by that side's id; with augmentation off the response passes through untouched.
    private AsyncFunction<QueryResponse, QueryResponse, ResourceException> missingSideAugmentation(
            boolean augmentationRequested, Context context, Map<String, ResourceResponse> mappedResources,
            JsonValue reconAssocEntry, QuerySide missingSide) {
        if (!augmentationRequested) {
            return queryResponse -> newResultPromise(queryResponse);
        }

        // The field is set to null up front, so entries whose object is never found still carry an
        // explicit null.
        mappedResources.values().stream().forEach(
                resourceResponse -> resourceResponse.getContent().put(missingSide.getObjectField(), null));

        ResourcePath resourceCollection = missingSide.getResourceCollection(reconAssocEntry);
        // One query for all entries: an OR of _id equal to each entry's id on the missing side,
        // e.g. target ids t1 and t2 give _id eq t1 or _id eq t2.
        QueryFilter<JsonPointer> missingSideFilter =
                or(mappedResources.values().stream()
                        .map(missingSide::filterForResponse)
                        .collect(Collectors.toList()));

        // Each returned object is matched back to its entry by the object's id; objects that match
        // no entry are ignored.
        ResultHandler<ResourceResponse> augmentResourceResponse = resource ->
                Optional.ofNullable(mappedResources.get(resource.getId())).ifPresent(
                        mappedResponse -> mappedResponse.getContent()
                                .putPermissive(
                                        missingSide.getObjectField(),
                                        resource.getContent().asMap()
                                )
                );
        // Returns true so every object in the OR result is consumed.
        QueryResourceHandler augmentingResourceHandler = resource -> {
            augmentResourceResponse.handleResult(resource);
            return true;
        };

        // if the combined query fails, each missing-side object is read individually
        return queryResponse -> connectionFactory.getConnectionAsync()
                .thenAsync(connection -> connection.queryAsync(
                        context,
                        newQueryRequest(resourceCollection).setQueryFilter(missingSideFilter),
                        augmentingResourceHandler
                ))
                .thenCatchAsync(exception -> when(mappedResources.values().stream()
                        .map(resourceResponse -> connectionFactory.getConnectionAsync()
                                .thenAsync(connection -> connection.readAsync(
                                        context,
                                        newReadRequest(
                                                resourceCollection,
                                                resourceResponse.getContent().get(missingSide.getIdField()).asString()
                                        )
                                ))
                                .<ResourceException>thenCatch(readException -> readOnMissingSideFailed(resourceResponse, missingSide))
                                .thenCatchRuntimeException(runtimeException -> {
                                    // Runtime failures are logged at debug level and handled like
                                    // read failures, leaving the field null.
                                    logger.debug(
                                            "Failed to read missing side of recon association",
                                            runtimeException
                                    );
                                    return readOnMissingSideFailed(resourceResponse, missingSide);
                                })
                                .thenOnResult(augmentResourceResponse))
                        .collect(Collectors.toList())
                    ).then(resourceResponseList -> queryResponse))
                .then(ignored -> queryResponse);
    }

    // Fallback result for a failed read: the entry itself, with the missing side set to null.
    private ResourceResponse readOnMissingSideFailed(ResourceResponse response, QuerySide missingSide) {
        response.getContent().putPermissive(missingSide.getObjectField(), null);
        return response;
    }

    // Side-specific accessors that let the merge and lookup code work on either side.
    private interface QuerySideState {
        /**
         * assocHeader is an entry whose collection fields give the side's collection path.
         */
        ResourcePath getResourceCollection(JsonValue assocHeader);

        String getIdField();

        JsonPointer getObjectField();

        /**
         * Filter matching the object whose _id equals the entry's id on this side.
         */
        QueryFilter<JsonPointer> filterForResponse(ResourceResponse entryResponse);
    }

    // SOURCE and TARGET differ only in which entry id field, collection field and output key they
    // use.
    private enum QuerySide implements QuerySideState {
        SOURCE {
            @Override
            public ResourcePath getResourceCollection(JsonValue assocHeader) {
                return ResourcePath.resourcePath(assocHeader.get(SOURCE_RESOURCE_COLLECTION_PTR).asString());
            }

            @Override
            public String getIdField() {
                return SOURCE_ID_FIELD;
            }

            @Override
            public JsonPointer getObjectField() {
                return SOURCE_PTR;
            }

            @Override
            public QueryFilter<JsonPointer> filterForResponse(ResourceResponse entryResponse) {
                return QueryFilter.equalTo(ID_FIELD_PTR, entryResponse.getContent().get(SOURCE_ID_FIELD).asString());
            }
        },
        TARGET {
            @Override
            public ResourcePath getResourceCollection(JsonValue assocHeader) {
                return ResourcePath.resourcePath(assocHeader.get(TARGET_RESOURCE_COLLECTION_PTR).asString());
            }

            @Override
            public String getIdField() {
                return TARGET_ID_FIELD;
            }

            @Override
            public JsonPointer getObjectField() {
                return TARGET_PTR;
            }

            @Override
            public QueryFilter<JsonPointer> filterForResponse(ResourceResponse entryResponse) {
                return QueryFilter.equalTo(ID_FIELD_PTR, entryResponse.getContent().get(TARGET_ID_FIELD).asString());
            }
        }
    }

    // Wraps the top level of a filter in an AND with reconId equal to the run id; only the
    // outermost node is inspected and nested sub-filters are kept unchanged. Example: a or b
    // becomes reconId eq X and (a or b).
    private static final class ReconIdAugmentingQueryFilterVisitor implements
            QueryFilterVisitor<QueryFilter<JsonPointer>, String, JsonPointer> {

        @Override
        public QueryFilter<JsonPointer> visitAndFilter(String reconId,
                List<QueryFilter<JsonPointer>> subFilters) {
            // An AND already holding the exact reconId clause is kept as it is, avoiding a
            // duplicate clause; otherwise the whole AND is nested under the reconId clause.
            QueryFilter<JsonPointer> reconIdFilter = reconIdFilter(reconId);
            return subFilters.contains(reconIdFilter)
                    ? QueryFilter.and(subFilters)
                    : QueryFilter.and(reconIdFilter, QueryFilter.and(subFilters));
        }

        @Override
        public QueryFilter<JsonPointer> visitBooleanLiteralFilter(String reconId, boolean value) {
            // true becomes just the run filter, so an always-true query lists every entry of the
            // run; false stays false.
            return value
                    ? reconIdFilter(reconId)
                    : QueryFilter.alwaysFalse();
        }

        @Override
        public QueryFilter<JsonPointer> visitContainsFilter(String reconId, JsonPointer field,
                Object valueAssertion) {
            return QueryFilter.and(
                    reconIdFilter(reconId),
                    QueryFilter.contains(field, valueAssertion)
            );
        }

        @Override
        public QueryFilter<JsonPointer> visitEqualsFilter(String reconId, JsonPointer field,
                Object valueAssertion) {
            QueryFilter<JsonPointer> reconIdFilter = reconIdFilter(reconId);
            // reconId eq X for the current run collapses to the run filter; reconId eq another run
            // is ANDed with the current one and so matches nothing.
            return RECON_ID_PTR.equals(field) && reconId.equals(valueAssertion)
                    ? reconIdFilter
                    : QueryFilter.and(
                            reconIdFilter,
                            QueryFilter.equalTo(field, valueAssertion)
                    );
        }

        @Override
        public QueryFilter<JsonPointer> visitExtendedMatchFilter(String reconId, JsonPointer field,
                String operator, Object valueAssertion) {
            return QueryFilter.and(
                        reconIdFilter(reconId),
                        QueryFilter.extendedMatch(field, operator, valueAssertion)
            );
        }

        @Override
        public QueryFilter<JsonPointer> visitGreaterThanFilter(String reconId, JsonPointer field,
                Object valueAssertion) {
            return QueryFilter.and(
                    reconIdFilter(reconId),
                    QueryFilter.greaterThan(field, valueAssertion)
            );
        }

        @Override
        public QueryFilter<JsonPointer> visitGreaterThanOrEqualToFilter(String reconId, JsonPointer field,
                Object valueAssertion) {
            return QueryFilter.and(
                    reconIdFilter(reconId),
                    QueryFilter.greaterThanOrEqualTo(field, valueAssertion)
            );
        }

        @Override
        public QueryFilter<JsonPointer> visitLessThanFilter(String reconId, JsonPointer field,
                Object valueAssertion) {
            return QueryFilter.and(
                    reconIdFilter(reconId),
                    QueryFilter.lessThan(field, valueAssertion)
            );
        }

        @Override
        public QueryFilter<JsonPointer> visitLessThanOrEqualToFilter(String reconId, JsonPointer field,
                Object valueAssertion) {
            return QueryFilter.and(
                    reconIdFilter(reconId),
                    QueryFilter.lessThanOrEqualTo(field, valueAssertion)
            );
        }

        @Override
        public QueryFilter<JsonPointer> visitNotFilter(String reconId,
                QueryFilter<JsonPointer> subFilter) {
            QueryFilter<JsonPointer> reconIdFilter = reconIdFilter(reconId);
            return reconIdFilter.equals(subFilter)
                    ? QueryFilter.not(reconIdFilter)
                    : QueryFilter.and(reconIdFilter, QueryFilter.not(subFilter));
        }

        @Override
        public QueryFilter<JsonPointer> visitOrFilter(String reconId,
                List<QueryFilter<JsonPointer>> subFilters) {
            // The OR is wrapped as a whole rather than pushing the run filter into each branch.
            return QueryFilter.and(reconIdFilter(reconId), QueryFilter.or(subFilters));
        }

        @Override
        public QueryFilter<JsonPointer> visitPresentFilter(String reconId, JsonPointer field) {
            return QueryFilter.and(
                    reconIdFilter(reconId),
                    QueryFilter.present(field)
            );
        }

        @Override
        public QueryFilter<JsonPointer> visitStartsWithFilter(String reconId,
                JsonPointer field, Object valueAssertion) {
            return QueryFilter.and(
                    reconIdFilter(reconId),
                    QueryFilter.startsWith(field, valueAssertion)
            );
        }

        /**
         * Equality on reconId, used by every visit method.
         */
        private static QueryFilter<JsonPointer> reconIdFilter(String reconId) {
            return QueryFilter.equalTo(RECON_ID_PTR, reconId);
        }
    }
}
