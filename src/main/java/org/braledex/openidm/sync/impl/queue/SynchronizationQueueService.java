/*
 * Keeps synchronization events as records in the repo queue collection and moves them through
 * their lifecycle with asynchronous CRUD requests. submit creates a record, acquire and release
 * update it, and discard deletes it; the last three send the event's current revision with the
 * request. Each of these, and poll, runs inside a metrics timer, and every result is converted
 * back into a SynchronizationEvent from the repo response. poll fetches one page of pending events
 * for a mapping, while releaseForRecovery walks every event acquired by a given node and releases
 * them page by page.
 */
package org.braledex.openidm.sync.impl.queue;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.SortKey;
import org.braledex.monitoring.api.instrument.Tags;
import org.braledex.openidm.core.IdentityServer;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.router.api.RouteService;
import org.braledex.openidm.sync.SynchronizationEvent;
import org.braledex.openidm.sync.SynchronizationQueue;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.braledex.util.query.QueryFilter;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * An {@link SynchronizationQueue} implementation which uses an underlying {@link org.braledex.json.resource.Connection} to perform
 * synchronization queue operations against the repo. Metrics are also collected for select request types.
 */
@Component(name = SynchronizationQueueService.NAME,
        reference = @Reference(name = "ref_SyncQueueService_RepoService",
                service = RouteService.class,
                target = "(openidm.router.prefix=repo/*)"))
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM queued synchronization service")
public class SynchronizationQueueService implements SynchronizationQueue {

    /**
     * The service's name, used to specify the service as a dependency.
     */
    public static final String NAME = "org.braledex.openidm.sync.impl.queue";

    /**
     * The repo sync path.
     */
    public static final ResourcePath REPO_SYNC_PATH = ResourcePath.resourcePath("repo/sync");

    /**
     * The sync queue collection path.
     */
    public static final ResourcePath REPO_QUEUE_COLLECTION = REPO_SYNC_PATH.child("queue");

    /**
     * Page size for the releaseForRecovery query; each page of up to 1000 acquired events is fully
     * released before the next page is handled.
     */
    private static final int RECOVERY_PAGE_SIZE = 1000;

    // node id supplied during server configuration
    private final String nodeId = IdentityServer.getInstance().getProperty("openidm.node.id");

    // the connection factory
    private final IDMConnectionFactory connectionFactory;

    // metrics collector for request time and success
    private final MetricsCollector metricsCollector;

    /**
     * Creates a new Synchronization queue implementation based on a repository connection.
     *
     * @param connectionFactory the connection on which to perform repo CRUD operations
     * @param metricsCollector the collector to facilitate metrics processing
     */
    @Activate
    public SynchronizationQueueService(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)") IDMConnectionFactory connectionFactory,
            @Reference MetricsCollector metricsCollector) {
        this.connectionFactory = connectionFactory;
        this.metricsCollector = metricsCollector;
    }

    @Override
    public Promise<SynchronizationEvent, ResourceException> submit(SynchronizationEvent event) {
        // Creates a new queue record from the event's JSON using the event's own context, and
        // returns an event built from the stored record rather than the caller's input object. The
        // timer name comes from the event plus the operation label "submit".
        return metricsCollector.time(SynchronizationEventExecutor.getEventName(event, "submit"), () -> connectionFactory
                .getConnectionAsync()
                .thenAsync(connection -> connection.createAsync(
                        event.getContext(), Requests.newCreateRequest(REPO_QUEUE_COLLECTION, event.toJsonValue())))
                .then(SynchronizationEvent::newSynchronizationEvent));
    }

    @Override
    public Promise<SynchronizationEvent, ResourceException> discard(SynchronizationEvent event) {
        // Deletes the record by event id, setting the event's revision on the request, and returns
        // the deleted record as an event.
        return metricsCollector.time(SynchronizationEventExecutor.getEventName(event, "discard"), () -> connectionFactory
                .getConnectionAsync()
                .thenAsync(connection -> connection.deleteAsync(event.getContext(), Requests.newDeleteRequest(
                                REPO_QUEUE_COLLECTION, event.getId())
                                .setRevision(event.getRevision())))
                .then(SynchronizationEvent::newSynchronizationEvent));
    }

    @Override
    public Promise<SynchronizationEvent, ResourceException> acquire(SynchronizationEvent event) {
        // Replaces the whole record with the JSON of event.acquire(nodeId), where nodeId is this
        // server's configured node id. That id is what releaseForRecovery later matches against.
        // The revision sent is the one on the event as passed in, not on the acquired copy.
        return metricsCollector.time(SynchronizationEventExecutor.getEventName(event, "acquire"), () -> connectionFactory
                .getConnectionAsync()
                .thenAsync(connection -> connection.updateAsync(event.getContext(), Requests.newUpdateRequest(
                                REPO_QUEUE_COLLECTION, event.getId(), event.acquire(nodeId).toJsonValue())
                                .setRevision(event.getRevision())))
                .then(SynchronizationEvent::newSynchronizationEvent));
    }

    @Override
    public Promise<SynchronizationEvent, ResourceException> release(SynchronizationEvent event) {
        // Same replace-with-revision pattern as acquire, but the new content comes from
        // event.release().
        return metricsCollector.time(SynchronizationEventExecutor.getEventName(event, "release"), () -> connectionFactory
                .getConnectionAsync()
                .thenAsync(connection -> connection.updateAsync(event.getContext(), Requests.newUpdateRequest(
                                REPO_QUEUE_COLLECTION, event.getId(), event.release().toJsonValue())
                                .setRevision(event.getRevision())))
                .then(SynchronizationEvent::newSynchronizationEvent));
    }

    @Override
    public Promise<QueryResponse, ResourceException> poll(
            Context context, String mappingName, QueryResourceHandler handler, int pageSize, boolean includeSortKeys) {
        // Unlike the other timed operations, the metric name is built from the mapping name and
        // tagged with it, so each mapping's polling is timed separately.
        return metricsCollector.time(
                Name.name(Tags.of("mapping-name", mappingName), "sync.queue",
                        new String[] { mappingName, "poll-pending-events" }),
                () -> connectionFactory
                        .getConnectionAsync()
                        .thenAsync(connection -> {
                            // The query is built only after a connection is obtained, so a failure
                            // to connect skips the query entirely.
                            var queryRequest = buildPollingQueryRequest(mappingName, pageSize, includeSortKeys);
                            return connection.queryAsync(context, queryRequest, handler);
                        }));
    }

    /**
     * The nodeId parameter shadows the field, so recovery targets whichever node the caller names,
     * not necessarily this server.
     */
    @Override
    public Promise<String, ResourceException> releaseForRecovery(String nodeId) {
        // Collects the responses of the current page; the page callback below releases and then
        // empties it, so each event is released once.
        final var events = new ArrayList<ResourceResponse>();
        // Runs under a fresh RootContext, with no caller context, and queries for events in
        // ACQUIRED state whose nodeId equals the parameter. The returned promise completes with
        // that same nodeId.
        return connectionFactory.pagedQueryAsync(new RootContext(),
                Requests.newQueryRequest(REPO_QUEUE_COLLECTION)
                        .setQueryFilter(QueryFilter.and(
                                QueryFilter.equalTo(SynchronizationEvent.STATE_PTR,
                                        SynchronizationEvent.State.ACQUIRED.name()),
                                QueryFilter.equalTo(JsonPointer.ptr("nodeId"), nodeId)))
                        .setPageSize(RECOVERY_PAGE_SIZE),
                events::add,
                result -> {
                    // release the events of this page and wait for completion before collecting the next page
                    Promises.when(events.stream()
                            .map(SynchronizationEvent::newSynchronizationEvent)
                            .map(this::release)
                            .collect(Collectors.toList()))
                            .getOrThrowIfInterrupted();
                    // Without clearing, the next page's callback would release this page's events
                    // again alongside the new ones.
                    events.clear();
                })
                .then(ignored -> nodeId);
    }

    // Retrieves a page of pending events for the mapping, optionally ordered by create date.
    private static QueryRequest buildPollingQueryRequest(
            String mappingName, int pageSize, boolean includeSortKeys) {
        // Selects only PENDING events of the given mapping, limited to pageSize results. For
        // example, a pageSize of 50 returns at most 50 pending events in one call.
        var queryRequest = Requests.newQueryRequest(REPO_QUEUE_COLLECTION)
                .setQueryFilter(QueryFilter.and(
                        QueryFilter.equalTo(SynchronizationEvent.STATE_PTR, SynchronizationEvent.State.PENDING.name()),
                        QueryFilter.equalTo(SynchronizationEvent.MAPPING_PTR, mappingName)))
                .setPageSize(pageSize);
        if (includeSortKeys) {
            // Ascending create date puts the oldest pending events at the front of the page.
            queryRequest.addSortKey(SortKey.ascendingOrder(SynchronizationEvent.CREATE_DATE_PTR));
        }
        return queryRequest;
    }
}
