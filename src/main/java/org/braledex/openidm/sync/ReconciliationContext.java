/*
 * Holds the state of one reconciliation run and answers the phases' queries. The constructor picks
 * a query handler, by id or by query, then builds the exception-processor script and the
 * association persistence strategy. It ends by creating the run's progress-state record, whose id
 * every later update reuses. Source pages add to the source ids and total, and the target query
 * reads all pages into a map by normalized id before marking targets as queried. The id set and
 * target map are concurrent, and stage, failure and the query flag are volatile, since phase
 * workers run on several threads.
 */
package org.braledex.openidm.sync;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValueFunctions.parseBoolean;
import static org.braledex.json.JsonValue.object;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.QueryFilters;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.script.ExecutableScript;
import org.braledex.openidm.sync.impl.stats.ReconciliationStatistic;
import org.braledex.openidm.util.Scripts;
import org.braledex.services.context.Context;

/**
 * One reconciliation run: its mapping, parameters and id, the source ids and target objects it queried, its stage
 * and statistics, the progress state it keeps in {@code repo/reconprogressstate}, and how it persists its
 * associations.
 */
public class ReconciliationContext {
    /**
     * Not final, but set only once, in the constructor, from the calling context's id.
     */
    String reconId;
    /**
     * Sent with every progress-state snapshot; no code in this class assigns it.
     */
    SourcePageToken sourcePageToken;

    private final ReconciliationService.ReconAction reconAction;
    private final ObjectMapping mapping;
    private final LinkType linkType;
    private final JsonValue reconParams;
    private final String nodeId;
    private final Supplier<ConnectionFactory> connectionFactory;
    private final Supplier<Context> contextSupplier;
    private final ReconCancellation reconCancellation;
    private final RepoReconProgressStatePersistence progressStatePersistence;
    private final ReconAssociationPersistenceStrategy associationPersistenceStrategy;
    private final ReconciliationStatistic statistics;
    private final ReconTypeHandler reconHandler;
    /**
     * A concurrent set, as it is handed out live while phase workers run on other threads.
     */
    private final Set<String> sourceIds = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonValue> targets = new ConcurrentHashMap<>();
    private final TotalEntryValue totalSourceEntries = new TotalEntryValue();
    private final TotalEntryValue totalLinkEntries = new TotalEntryValue();
    private final TotalEntryValue totalTargetEntries = new TotalEntryValue();
    /**
     * Set only after every target page has been read, so a reader that sees true sees the whole
     * map.
     */
    private volatile boolean targetQueried;
    private volatile ReconStage stage = ReconStage.ACTIVE_INITIALIZED;
    private volatile Exception failureCause;
    /**
     * Set by createReconProgressState; every later update needs it.
     */
    private String progressStateId;

    ReconciliationContext(ReconciliationService.ReconAction reconAction, ObjectMapping mapping, LinkType linkType,
            Context callingContext, JsonValue reconParams, JsonValue overridingConfig, String nodeId,
            Supplier<ConnectionFactory> connectionFactorySupplier, Supplier<Context> contextSupplier,
            ReconCancellation reconCancellation, RepoReconProgressStatePersistence progressStatePersistence,
            ReconAssociationPersistenceStrategyFactory associationPersistenceStrategyFactory)
            throws ResourceException {
        this.reconAction = reconAction;
        this.mapping = mapping;
        this.linkType = linkType;
        this.reconParams = reconParams;
        this.nodeId = nodeId;
        this.connectionFactory = connectionFactorySupplier;
        this.contextSupplier = contextSupplier;
        this.reconCancellation = reconCancellation;
        this.progressStatePersistence = progressStatePersistence;
        this.statistics = new ReconciliationStatistic(nodeId);
        // Chooses the handler from the action. reconById takes its id from the parameters, marked
        // required, and queries that id alone; any other action runs the source and target
        // queries.
        this.reconHandler = reconAction == ReconciliationService.ReconAction.reconById
                ? new ReconById(reconParams.get("id").required().asString()) : new ReconByQuery();
        // Comes before the strategy is made, since the strategy is created with the reconId.
        this.reconId = initalizeReconId(callingContext);
        // Reads the exceptionProcessor from the association section of the overriding config.
        // Without one, it falls back to a JavaScript script whose source is the literal null.
        JsonValue exceptionProcessor = overridingConfig.get(ReconciliationAssociationEntryService.RECON_ASSOC_SYNC_CONFIG)
                .get(ReconciliationAssociationEntryService.RECON_ASSOC_SYNC_CONFIG_EXCEPTION_PROCESSOR)
                .defaultTo(object(field("type", "text/javascript"), field("source", "null")));
        ExecutableScript exceptionScript;
        try {
            // A script that cannot be built is reported as a bad request naming the cause.
            exceptionScript = Scripts.newScript(exceptionProcessor, "recon:exceptionProcessor");
        } catch (Exception e) {
            throw new BadRequestException("Invalid reconAssociation exceptionProcessor: " + e.getMessage(), e);
        }
        // Blocks on the strategy's promise; analyze is parsed as a boolean and is false when
        // absent.
        try {
            this.associationPersistenceStrategy = associationPersistenceStrategyFactory.associationPersistenceStrategy(
                    reconAction, reconId, reconParams, mapping.getName(), mapping.getSourceObjectSet(),
                    mapping.getTargetObjectSet(), reconParams.get("analyze").defaultTo(false).as(parseBoolean()),
                    exceptionScript).getOrThrow();
        } catch (InterruptedException e) {
            // An interrupt while waiting restores the thread's interrupt flag before failing the
            // construction.
            Thread.currentThread().interrupt();
            throw new SynchronizationException(e);
        }
        // Last step, so the persisted snapshot sees a fully built context; the record's id is kept
        // for updates.
        createReconProgressState();
    }

    String initalizeReconId(Context callingContext) throws BadRequestException {
        return callingContext.getId();
    }

    void createReconProgressState() throws SynchronizationException {
        progressStateId = progressStatePersistence.persistInstance(reconId, progressState()).getId();
    }

    /**
     * Builds a fresh snapshot on each call: the current stage, statistics, totals and page token.
     * persistAssociations is false unless the run sets it.
     */
    private ReconProgressState progressState() {
        return new ReconProgressState(stage, statistics, reconId, mapping.getName(),
                reconHandler.getReconParameters().getObject(), totalSourceEntries, totalLinkEntries,
                totalTargetEntries, false, nodeId, sourcePageToken,
                reconParams.get("persistAssociations").defaultTo(false).as(parseBoolean()));
    }

    /**
     * Overwrites the record made at creation by its stored id. ReconPhase calls this from worker
     * threads every progressStateUpdateInterval entries.
     */
    void updateReconProgressState() throws SynchronizationException {
        progressStatePersistence.updateInstance(progressStateId, reconId, progressState());
    }

    public JsonValue getReconParams() {
        return reconParams;
    }

    public ObjectMapping getObjectMapping() {
        return mapping;
    }

    public String getMapping() {
        return mapping.getName();
    }

    public ReconciliationService.ReconAction getReconAction() {
        return reconAction;
    }

    public ReconTypeHandler getReconHandler() {
        return reconHandler;
    }

    public String getReconId() {
        return reconId;
    }

    LinkType getLinkType() {
        return linkType;
    }

    ReconAssociationPersistenceStrategy getAssociationPersistenceStrategy() {
        return associationPersistenceStrategy;
    }

    /**
     * @return the ids of the source objects the run queried so far
     */
    public Collection<String> getSourceIds() {
        // Returns the live set, not a copy: it grows while source pages are queried and is emptied
        // by cleanupState.
        return sourceIds;
    }

    /**
     * @return the target objects the run queried, by normalized id; empty when it queried none
     */
    public Map<String, JsonValue> getTargets() {
        // Returns the live map, filled by queryTargetPaged and emptied by cleanupState.
        return targets;
    }

    /**
     * Returns the same flag as isTargetQueried: true once the whole target query has been read.
     */
    public boolean hasTargetsValues() {
        return targetQueried;
    }

    public boolean isTargetQueried() {
        return targetQueried;
    }

    public ReconStage getStage() {
        return stage;
    }

    public void setStage(ReconStage stage) {
        this.stage = stage;
    }

    public ReconciliationStatistic getStatistics() {
        return statistics;
    }

    public Map<String, Object> getSummary() {
        return new ReconRunReporting().getSummary(this);
    }

    public Exception getFailureCause() {
        return failureCause;
    }

    public void setFailureCause(Exception failureCause) {
        this.failureCause = failureCause;
    }

    public boolean isCanceled() {
        // Asks the cancellation service on each call, so a cancel takes effect at the next check.
        return reconCancellation.isReconCancelled(reconId);
    }

    /**
     * Unlike isCanceled, this fails with a SynchronizationException instead of returning.
     */
    public void checkCanceled() throws SynchronizationException {
        if (isCanceled()) {
            throw new SynchronizationException("Reconciliation canceled: " + reconId);
        }
    }

    public TotalEntryValue getTotalSourceEntries() {
        return totalSourceEntries;
    }

    public TotalEntryValue getTotalLinkEntries() {
        return totalLinkEntries;
    }

    public TotalEntryValue getTotalTargetEntries() {
        return totalTargetEntries;
    }

    public void setTotalLinkEntries(int total) {
        totalLinkEntries.setTotal(total);
    }

    /**
     * Queries a page of the source objects.
     */
    public ReconQueryResult querySourceIter(int pageSize, String cookie) throws SynchronizationException {
        // A run by id does not add its single id to the source ids, but the total still counts it.
        // The total grows page by page and a negative total counts as zero: pages of 100 and 40
        // leave 140.
        ReconQueryResult result = reconHandler.querySource(pageSize, cookie);
        if (reconAction != ReconciliationService.ReconAction.reconById) {
            sourceIds.addAll(result.getAllIds());
        }
        totalSourceEntries.setTotal(Math.max(totalSourceEntries.getTotal(), 0) + result.getAllIds().size());
        return result;
    }

    /**
     * Queries all target objects, page by page, keeping them for the run.
     */
    public void queryTargetPaged(int pageSize, Consumer<ReconQueryResult> pageConsumer)
            throws SynchronizationException {
        // Starts with no cookie and follows each returned cookie until one is null. Each page is
        // stored before the consumer sees it.
        String cookie = null;
        do {
            ReconQueryResult page = reconHandler.queryTarget(pageSize, cookie);
            for (ResultEntry entry : page.getResultIterable()) {
                // Keyed by the link type's normalized id, so two ids that normalize alike keep
                // only the later object and count once.
                targets.put(linkType.normalizeTargetId(entry.getId()), entry.getValue());
            }
            pageConsumer.accept(page);
            cookie = page.getPagingCookie();
        } while (cookie != null);
        targetQueried = true;
        // The total is the number of distinct normalized ids, not of entries read.
        totalTargetEntries.setTotal(targets.size());
    }

    /**
     * Lets go of the objects the run queried, and completes its association header.
     */
    public void cleanupState() {
        // Empties the shared collections, then reports completion with this run's id as the only
        // id in the list.
        targets.clear();
        sourceIds.clear();
        associationPersistenceStrategy.reconCompleted(reconId, mapping.getName(), List.of(reconId));
    }

    private ReconQueryResult query(String objectSet, JsonValue queryConfig, int pageSize, String cookie)
            throws SynchronizationException {
        // A side without _queryFilter queries with the filter "true", which matches every object.
        QueryRequest request = Requests.newQueryRequest(objectSet)
                .setQueryFilter(QueryFilters.parse(queryConfig.get("_queryFilter").defaultTo("true").asString()))
                .setPageSize(pageSize).setPagedResultsCookie(cookie);
        Map<String, JsonValue> results = new LinkedHashMap<>();
        try {
            // The connection factory and context are fetched through their suppliers at each
            // query, not held by this class.
            QueryResponse response = connectionFactory.get().getConnection().query(contextSupplier.get(), request,
                    (ResourceResponse resource) -> {
                        // Copies each resource's content and adds its _id, so the result carries
                        // the id even when the content lacked it. The map keeps query order, and a
                        // repeated id keeps its later content. Returning true lets the query go
                        // on.
                        JsonValue content = resource.getContent().copy();
                        content.put("_id", resource.getId());
                        results.put(resource.getId(), content);
                        return true;
                    });
            // Passes on the response's paging cookie; queryTargetPaged stops when it is null.
            return new ReconQueryResult(new ResultIterable(results), response.getPagedResultsCookie());
        } catch (ResourceException e) {
            // A failed query is wrapped with the name of its object set.
            throw new SynchronizationException("Query of " + objectSet + " failed", e);
        }
    }

    /**
     * @return the query of a side: the one the run was asked for, else the mapping's
     */
    private JsonValue queryConfig(String key) {
        // The run's query, when defined, replaces the mapping's whole rather than being merged
        // with it.
        return reconParams.isDefined(key) ? reconParams.get(key) : mapping.getConfig().get(key);
    }

    /**
     * Reconciles every source object the {@code sourceQuery} selects, then the targets left that the
     * {@code targetQuery} selects; each query is the run's, else the mapping's, else all objects.
     */
    private final class ReconByQuery implements ReconTypeHandler {
        @Override
        public ReconQueryResult querySource(int pageSize, String pagedResultsCookie) throws SynchronizationException {
            return query(mapping.getSourceObjectSet(), queryConfig("sourceQuery"), pageSize,
                    pagedResultsCookie);
        }

        @Override
        public ReconQueryResult queryTarget(int pageSize, String pagedResultsCookie) throws SynchronizationException {
            return query(mapping.getTargetObjectSet(), queryConfig("targetQuery"), pageSize,
                    pagedResultsCookie);
        }

        @Override
        public boolean isRunTargetPhase() {
            // The run's runTargetPhase wins, then the mapping's, then true; the chosen value is
            // parsed as a boolean.
            return reconParams.get("runTargetPhase").defaultTo(mapping.getConfig().get("runTargetPhase")
                    .defaultTo(true).getObject()).as(parseBoolean());
        }

        @Override
        public boolean allowEmptySourceSet() {
            // Only the mapping decides, and it is false when unset; the run's parameters are not
            // consulted.
            return mapping.getConfig().get("allowEmptySourceSet").defaultTo(false).asBoolean();
        }

        @Override
        public JsonValue getReconParameters() {
            return reconParams;
        }
    }

    /** Reconciles one source object, by its id; no target phase. */
    private final class ReconById implements ReconTypeHandler {
        private final String id;

        private ReconById(String id) {
            this.id = id;
        }

        @Override
        public ReconQueryResult querySource(int pageSize, String pagedResultsCookie) {
            // One entry: the requested id with a null value, so the source worker builds its
            // accessor from the id alone.
            Map<String, JsonValue> results = new LinkedHashMap<>();
            results.put(id, null);
            return new ReconQueryResult(new ResultIterable(results));
        }

        @Override
        public ReconQueryResult queryTarget(int pageSize, String pagedResultsCookie) {
            // Always empty, so a run by id reads no targets.
            return new ReconQueryResult(new ResultIterable(Map.of()));
        }

        @Override
        public boolean isRunTargetPhase() {
            return false;
        }

        @Override
        public boolean allowEmptySourceSet() {
            // True, since the single entry this handler returns means its source set is never
            // empty.
            return true;
        }

        @Override
        public JsonValue getReconParameters() {
            return reconParams;
        }
    }
}
