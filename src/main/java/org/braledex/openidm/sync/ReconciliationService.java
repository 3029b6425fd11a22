/*
 * Serves the recon route: actions start, cancel or mark reconciliation runs, reads report them,
 * and queries are refused. A start merges the request parameters and builds a
 * ReconciliationContext through the injected ReconStrategy. It records the context in the
 * in-memory runs map under its recon id and dispatches it on a cached thread pool, optionally
 * blocking the request until the run ends. Reads look in that map first and otherwise fall back to
 * the persisted progress state, so a run is reported from memory only while its task is executing.
 * The constructor registers the event listener with cluster management, and deactivate unregisters
 * it and stops the pool.
 */
package org.braledex.openidm.sync;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValueFunctions.parseBoolean;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Responses.newActionResponse;
import static org.braledex.json.resource.Responses.newResourceResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.cluster.ClusterManagementService;
import org.braledex.openidm.core.IdentityServer;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.util.ContextUtil;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * The {@code recon} route: starts reconciliation runs of a mapping ({@code _action=recon&mapping=<name>}, or of
 * one source object with {@code reconById&id=<id>}), optionally waiting for them ({@code waitForCompletion}),
 * cancels them ({@code recon/<id>?_action=cancel}, {@code markCanceled}) and reports them ({@code GET recon},
 * {@code GET recon/<id>}). Runs go through the {@link ReconStrategy} of type {@code nonclustered}.
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("Reconciliation Service")
@Component(name = ReconciliationService.PID, service = RequestHandler.class, immediate = true)
@RouterPrefix("recon/*")
public class ReconciliationService implements RequestHandler {
    static final String PID = "org.braledex.openidm.recon";

    /** The actions of the route. */
    public enum ReconAction {
        /**
         * Matched by exact, case-sensitive name through valueOf in handleAction; recon and
         * reconById both take the default branch there and start a run.
         */
        recon, reconById, cancel, markCanceled
    }

    private final ConnectionFactory connectionFactory;
    private final Mappings mappings;
    private final ReconStrategy reconStrategy;
    private final ReconAssociationPersistenceStrategyFactory associationPersistenceStrategyFactory;
    private final ReconRunReporting reconRunReporting;
    private final ReconCancellation reconCancellation;
    private final RepoReconProgressStatePersistence reconStatePersistence;
    private final ClusterManagementService clusterManagementService;
    /**
     * Runs whose task is still executing, keyed by recon id. An entry is added before the task is
     * submitted and removed in the task's finally block. Concurrent because request threads read
     * it while pool threads remove from it.
     */
    private final Map<String, ReconciliationContext> runs = new ConcurrentHashMap<>();
    /**
     * Unbounded cached pool, so each started run gets a thread, reused once idle; deactivate stops
     * it with shutdownNow.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * The ReconStrategy reference is filtered to the service whose strategy property equals
     * NonClusteredRecon.RECON_STRATEGY. The ReconEventListener is not kept in a field; it is only
     * handed to cluster management under a fixed id, which deactivate uses to unregister it.
     */
    @Activate
    public ReconciliationService(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)")
            ConnectionFactory connectionFactory,
            @Reference Mappings mappings,
            @Reference(target = "(" + ReconStrategy.RECON_STRATEGY_PROPERTY_NAME + "="
                    + NonClusteredRecon.RECON_STRATEGY + ")") ReconStrategy reconStrategy,
            @Reference ReconAssociationPersistenceStrategyFactory associationPersistenceStrategyFactory,
            @Reference ReconRunReporting reconRunReporting,
            @Reference ReconCancellation reconCancellation,
            @Reference RepoReconProgressStatePersistence reconStatePersistence,
            @Reference ClusterManagementService clusterManagementService,
            @Reference ReconEventListener reconEventListener) {
        this.connectionFactory = connectionFactory;
        this.mappings = mappings;
        this.reconStrategy = reconStrategy;
        this.associationPersistenceStrategyFactory = associationPersistenceStrategyFactory;
        this.reconRunReporting = reconRunReporting;
        this.reconCancellation = reconCancellation;
        this.reconStatePersistence = reconStatePersistence;
        this.clusterManagementService = clusterManagementService;
        clusterManagementService.register(ReconEventListener.CLUSTERED_RECON_EVENT_LISTENER_ID, reconEventListener);
    }

    /**
     * shutdownNow interrupts the pool threads of running recons; each task's finally block still
     * clears its context and removes its entry from runs once dispatch returns or throws.
     */
    @Deactivate
    void deactivate() {
        clusterManagementService.unregister(ReconEventListener.CLUSTERED_RECON_EVENT_LISTENER_ID);
        executor.shutdownNow();
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        try {
            // An empty resource path is the bare recon route; otherwise the last path element is
            // the recon id, so recon/abc gives abc. cancel and markCanceled need it, while the
            // start branch does not read it here.
            String id = request.getResourcePathObject().isEmpty() ? null : request.getResourcePathObject().leaf();
            // valueOf throws IllegalArgumentException for a name outside ReconAction, which the
            // catch below answers with 400 Bad Request.
            ReconAction action = ReconAction.valueOf(request.getAction());
            switch (action) {
            case cancel:
                // cancelRecon answers synchronously, so its result is wrapped in an already
                // completed promise.
                return newActionResponse(json(reconCancellation.cancelRecon(required(id)))).asPromise();
            case markCanceled:
                // markCanceled returns a promise, so its result is mapped into the action response
                // when that promise completes.
                return reconCancellation.markCanceled(required(id)).then(result -> newActionResponse(result));
            default:
                return newActionResponse(startRecon(context, action, request)).asPromise();
            }
        } catch (IllegalArgumentException e) {
            return new BadRequestException("Unknown action " + request.getAction()).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    /**
     * Turns a missing recon id into 400 Bad Request instead of handing null to ReconCancellation.
     */
    private static String required(String reconId) throws BadRequestException {
        if (reconId == null) {
            throw new BadRequestException("The action needs a reconciliation id: recon/<id>");
        }
        return reconId;
    }

    /**
     * Query parameters go into params first and body fields second, so a body field replaces a
     * parameter of the same name: mapping=a in the query with {"mapping":"b"} in the body starts
     * mapping b. A body that is not a JSON object is ignored.
     */
    private JsonValue startRecon(Context context, ReconAction action, ActionRequest request)
            throws ResourceException {
        JsonValue params = json(object());
        request.getAdditionalParameters().forEach(params::put);
        if (request.getContent() != null && request.getContent().isMap()) {
            request.getContent().asMap().forEach(params::put);
        }
        // required() rejects a request without a mapping parameter before any lookup is made.
        String mappingName = params.get("mapping").required().asString();
        ObjectMapping mapping = mappings.getMapping(mappingName)
                .orElseThrow(() -> new BadRequestException("No such mapping: " + mappingName));
        ReconciliationContext reconContext;
        // The strategy gets a supplier of the request context, this node's id from the
        // openidm.node.id property (node1 when unset), the merged params and the config/sync
        // content. getOrThrow blocks the request thread until the context is built.
        try {
            reconContext = reconStrategy.newReconContext(() -> context, action, mapping,
                    IdentityServer.getInstance().getProperty("openidm.node.id", "node1"), params, syncConfig(),
                    associationPersistenceStrategyFactory).getOrThrow();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the exception, so callers further up can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new SynchronizationException(e);
        }
        // Registered before submit, so a read issued right after this request returns finds the
        // live context rather than only persisted state.
        runs.put(reconContext.getReconId(), reconContext);
        Future<?> run = executor.submit(() -> {
            // The request context is pushed for the duration of dispatch and cleared in finally,
            // before the pool thread can be reused for another run.
            ObjectSetContext.push(context);
            try {
                // Blocks the pool thread until the whole run has been dispatched and finished.
                reconStrategy.dispatchRecon(reconContext).getOrThrowIfInterrupted();
            } finally {
                ObjectSetContext.clear();
                runs.remove(reconContext.getReconId());
            }
            return null;
        });
        // waitForCompletion is parsed as a boolean and defaults to false; when true the request
        // thread blocks on the run's future.
        if (params.get("waitForCompletion").defaultTo(false).as(parseBoolean())) {
            try {
                run.get();
            } catch (InterruptedException e) {
                // An interrupted wait restores the flag and still answers with the run's current
                // state instead of failing the request.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // the run's failure is in its state
            }
        }
        // The state is read after the optional wait, so with waitForCompletion it is that of the
        // finished run; otherwise it is whatever stage the run has reached at this moment.
        return json(object(field("_id", reconContext.getReconId()),
                field("state", reconContext.getStage().getState().name())));
    }

    /**
     * Reads config/sync through the router connection under an internal context. Any
     * ResourceException from that read yields an empty object, so a run can still start without a
     * stored sync configuration.
     */
    private JsonValue syncConfig() {
        try {
            return connectionFactory.getConnection()
                    .read(ContextUtil.createInternalContext(), Requests.newReadRequest("config/sync")).getContent();
        } catch (ResourceException e) {
            return json(object());
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        try {
            // The bare route lists every recon id known to the persisted progress state; an id
            // whose summary comes back empty is left out of the list.
            if (request.getResourcePathObject().isEmpty()) {
                List<Object> all = new ArrayList<>();
                for (String reconId : reconStatePersistence.getReconIdsAndCompletionState().keySet()) {
                    summary(reconId).ifPresent(all::add);
                }
                // Answered without id or revision, since the list is not itself a resource.
                return newResourceResponse(null, null, json(object(field("reconciliations", all)))).asPromise();
            }
            // The last path element is the recon id; NotFoundException follows when neither the
            // live runs nor the persisted state know it.
            String reconId = request.getResourcePathObject().leaf();
            return newResourceResponse(reconId, null, json(summary(reconId)
                    .orElseThrow(() -> new NotFoundException("Reconciliation " + reconId + " not found"))))
                    .asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    /**
     * A live context wins over persisted state, so a running recon reports its current progress;
     * otherwise getAggregatedInstance gives an empty Optional when nothing was persisted for the
     * id.
     */
    private Optional<Map<String, Object>> summary(String reconId) throws SynchronizationException {
        ReconciliationContext running = runs.get(reconId);
        if (running != null) {
            return Optional.of(reconRunReporting.getSummary(running));
        }
        return reconStatePersistence.getAggregatedInstance(reconId).map(reconRunReporting::getSummary);
    }

    @Override
    public Promise<org.braledex.json.resource.QueryResponse, ResourceException> handleQuery(Context context,
            org.braledex.json.resource.QueryRequest request, org.braledex.json.resource.QueryResourceHandler handler) {
        // Queries are refused outright; the message points the caller at a read of recon, which
        // lists the runs.
        return new NotSupportedException("Query is not supported on recon; read recon instead").asPromise();
    }
}
