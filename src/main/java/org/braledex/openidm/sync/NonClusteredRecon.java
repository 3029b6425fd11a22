/*
 * Runs a complete reconciliation of one mapping on the current node. newReconContext builds the
 * ReconciliationContext, and dispatchRecon then drives it through these steps in order: query the
 * source ids, optionally load every target entry, optionally prefetch links per qualifier, run a
 * source phase page by page, and, when enabled, run a target phase over the target entries the
 * source phase left. Along the way dispatchRecon advances the context's stage, records timings in
 * the context's statistics and in metrics timers, and logs start and end through the recon log
 * support. Failures come back as failed promises rather than thrown exceptions. The finally block
 * persists progress, cleans up the context and pops the thread-local context stack.
 */
package org.braledex.openidm.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Timer;
import org.braledex.openidm.sync.impl.stats.ReconciliationStatistic;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the reconciliation of an {@link ObjectMapping} on a single node.
 *
 * @see ObjectMapping
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM Non-Clustered Reconciliation")
@ReconStrategyType(NonClusteredRecon.RECON_STRATEGY)
@Component(name = NonClusteredRecon.PID)
public class NonClusteredRecon implements ReconStrategy {

    /**
     * Non Clustered Reconciliations have "nonclustered" strategy set.
     */
    static final String RECON_STRATEGY = "nonclustered";

    /**
     * Property name of the PID of this service.
     */
    static final String PID = "org.braledex.openidm.recon.strategy.nonclustered";

    private static final Logger logger = LoggerFactory.getLogger(NonClusteredRecon.class);

    private final ConnectionFactory connectionFactory;
    private final LinkService linkService;
    private final LinkTypeService linkTypeService;
    /**
     * Handed to every source-page ReconPhase in dispatchRecon.
     */
    private final Recon sourceRecon;
    /**
     * Handed only to the target-phase ReconPhase.
     */
    private final Recon targetRecon;
    private final ReconLogSupport reconLogSupport;
    private final ReconCancellation reconCancellation;
    private final RepoReconProgressStatePersistence reconStatePersistence;
    private final MetricsCollector metricsCollector;

    /**
     * Instantiates a new Non-Clustered reconciliation.
     * @param connectionFactory The internal router connection factory.
     * @param linkService The linkService operates on links between records in source and target.
     * @param linkTypeService The linkTypeService manages the Link Type of a recon.
     * @param sourceRecon The recon used for the source phase.
     * @param targetRecon The recon used for the target phase.
     * @param reconLogSupport the recon log support
     * @param reconCancellation The recon cancellation service to determine recon has been cancelled
     * @param reconStatePersistence The repository recon progress state persistence provider
     * @param metricsCollector The collector providing the recon timers
     */
    @Activate
    public NonClusteredRecon(@Reference(target = "(component.name=org.braledex.openidm.router.internal)")
            ConnectionFactory connectionFactory,
            @Reference LinkService linkService,
            @Reference LinkTypeService linkTypeService,
            @Reference(target = "(component.name=org.braledex.openidm.sync.recon.source)") Recon sourceRecon,
            @Reference(target = "(component.name=org.braledex.openidm.sync.recon.target)") Recon targetRecon,
            @Reference ReconLogSupport reconLogSupport,
            @Reference ReconCancellation reconCancellation,
            @Reference RepoReconProgressStatePersistence reconStatePersistence,
            @Reference MetricsCollector metricsCollector) {
        // The OSGi runtime injects all collaborators. The targeted references select the internal
        // router and the source and target recon components by component name.
        this.connectionFactory = connectionFactory;
        this.linkService = linkService;
        this.linkTypeService = linkTypeService;
        this.sourceRecon = sourceRecon;
        this.targetRecon = targetRecon;
        this.reconLogSupport = reconLogSupport;
        this.reconCancellation = reconCancellation;
        this.reconStatePersistence = reconStatePersistence;
        this.metricsCollector = metricsCollector;
    }

    /**
     * Builds the context synchronously and returns it as an already completed promise. A
     * ResourceException from creating the link type becomes a failed promise instead of
     * propagating. The supplier is called once for the initial context and is also handed to the
     * context for later calls. The connection factory is passed as a supplier that always returns
     * the injected instance.
     */
    @Override
    public Promise<ReconciliationContext, ResourceException> newReconContext(Supplier<Context> contextSupplier,
            final ReconciliationService.ReconAction reconAction, final ObjectMapping mapping, final String nodeId,
            final JsonValue reconParams, final JsonValue config,
            ReconAssociationPersistenceStrategyFactory associationPersistenceStrategyFactory) {

        try {
            return Promises.newResultPromise(
                    new ReconciliationContext(reconAction, mapping, linkTypeService.newLinkType(mapping),
                            contextSupplier.get(), reconParams, config, nodeId, () -> connectionFactory,
                            contextSupplier, reconCancellation, reconStatePersistence,
                            associationPersistenceStrategyFactory));
        } catch (ResourceException e) {
            return e.asPromise();
        }

    }

    /**
     * Starts the reconciliation flow based on the mapping configuration.
     *
     * This method will synchronously run the reconciliation, and log the result to the
     * recon log.
     *
     * @param reconContext The recon context derived to reconciling the ObjectMapping.
     * @return A completed recon context.
     */
    @Override
    public Promise<ReconciliationContext, SynchronizationException> dispatchRecon(
        ReconciliationContext reconContext) {
        // Captured before the try so the catch and finally blocks can use them.
        final ObjectMapping mapping = reconContext.getObjectMapping();
        final ReconciliationStatistic stats = reconContext.getStatistics();
        final String reconId = reconContext.getReconId();
        reconContext.setStage(ReconStage.ACTIVE_QUERY_ENTRIES);
        // Starts as the caller's context from the thread-local stack and is replaced by the
        // trigger context below. Each catch block uses whichever value was current when the
        // failure happened.
        Context context = ObjectSetContext.get();
        // This timer covers the id queries and the link prefetch. The variable is reassigned for
        // each later phase, and finally closes whatever timer it holds when the method exits.
        Timer phaseTimer = metricsCollector.getTimer(EVENT_RECON_ID_QUERIES).start();
        try {
            mapping.executeOnRecon(context, reconContext);
            // Wraps the context so that downstream code sees "recon" as the trigger.
            context = new TriggerContext(context, "recon");
            // Make the new context available to other code that does not have direct access to it
            ObjectSetContext.push(context);

            // Log the recon start
            reconLogSupport.logReconStart(reconContext, context);

            // Get a starting iterator to start reconciling from.
            stats.sourceQueryStart();
            long firstSourceQueryStart = ReconciliationStatistic.startNanoTime(reconContext);
            // The first page is fetched with a null paging cookie, using the mapping's page size.
            // The do-while loop below reuses this page rather than querying it again.
            ReconQueryResult sourceQueryResult =
                    reconContext.querySourceIter(mapping.getReconSourceQueryPageSize(), null);
            Iterator<ResultEntry> sourceIter = sourceQueryResult.getIterator();

            stats.addDuration(ReconciliationStatistic.DurationMetric.sourceQuery, firstSourceQueryStart);
            stats.sourceQueryEnd();

            // An empty first source page ends the run unless the recon handler allows an empty
            // source set. The failure is stored in the context with stage COMPLETED_FAILED, but
            // the method returns a result promise, not an exception promise, so callers must check
            // the stage.
            if (!sourceIter.hasNext() && !reconContext.getReconHandler().allowEmptySourceSet()) {
                logger.warn("Cannot reconcile from an empty data source, unless "
                        + "allowEmptySourceSet is true.");
                reconContext.setFailureCause(new SynchronizationException("Cannot reconcile from an "
                        + "empty data source"));
                reconContext.setStage(ReconStage.COMPLETED_FAILED);
                stats.reconEnd();
                reconLogSupport.logReconEndFailure(reconContext, context);
                return Promises.newResultPromise(reconContext);
            }

            // Report state stage for the progress service state persistence providers
            reconContext.updateReconProgressState();

            // Optionally query the target set.
            final List<ResultEntry> existingTargetObjects = new ArrayList<>();
            // Every source-page ReconPhase receives this registry. Its remaining ids afterwards
            // choose which target entries the target phase reconciles. Without a target phase, a
            // no-op registry is used instead.
            LocalSourcePhaseTargetIdRegistry targetIdRegistry;
            if (reconContext.getReconHandler().isRunTargetPhase()) {
                stats.targetQueryStart();
                // Insertion-ordered and free of duplicates, so an id that appears on several pages
                // is counted once.
                final Set<String> existingTargetIds = new LinkedHashSet<>();
                long targetQueryStart = ReconciliationStatistic.startNanoTime(reconContext);
                // Every target page is held in memory. Its ids go to the set and its entries to
                // existingTargetObjects, which the target phase later filters.
                reconContext.queryTargetPaged(mapping.getReconTargetQueryPageSize(), resultPage -> {
                    existingTargetIds.addAll(resultPage.getAllIds());
                    resultPage.getIterator().forEachRemaining(existingTargetObjects::add);
                });
                stats.addDuration(ReconciliationStatistic.DurationMetric.targetQuery, targetQueryStart);
                stats.targetQueryEnd();

                targetIdRegistry = new LocalSourcePhaseTargetIdRegistryImpl(existingTargetIds);
            } else {
                targetIdRegistry = new NoOpLocalSourcePhaseTargetIdRegistry();
            }

            // Report state stage for the progress service state persistence providers
            reconContext.updateReconProgressState();

            // Get all existing links and build a map for quick lookup
            Map<String, Map<String, Link>> allLinks = null;
            // allLinks stays null when prefetching is off or when the action is reconById.
            // ReconPhase then receives that null.
            if (mapping.isPrefetchLinks() // Link prefetching is enabled in mapping and
                    // recon is NOT online sync (which may explicitly query only one specific source/target)
                    && !reconContext.getReconAction().equals(ReconciliationService.ReconAction.reconById)) {
                allLinks = new HashMap<>();
                int totalLinkEntries = 0;
                stats.linkQueryStart();
                // One link map is kept per qualifier, keyed by qualifier in allLinks.
                for (final String linkQualifier : mapping.getAllLinkQualifiers(context, reconContext)) {
                    long linkQueryStart = ReconciliationStatistic.startNanoTime(reconContext);
                    // getOrThrow blocks until this qualifier's links are loaded, and the raw cast
                    // adapts the returned map type. Counts add up across qualifiers: 120 links
                    // under one qualifier and 30 under another set a total of 150.
                    final Map<String, Link> linksByQualifier = (Map) this.linkService
                            .getMappingLinksForQualifier(context, this.linkTypeService.newLinkType(mapping),
                                    linkQualifier).getOrThrow();
                    stats.addDuration(ReconciliationStatistic.DurationMetric.linkQuery, linkQueryStart);
                    allLinks.put(linkQualifier, linksByQualifier);
                    totalLinkEntries += linksByQualifier.size();
                }
                reconContext.setTotalLinkEntries(totalLinkEntries);
                stats.linkQueryEnd();
            }
            phaseTimer.close();

            phaseTimer = metricsCollector.getTimer(EVENT_RECON_SOURCE).start();

            // Perform the source phase of reconciliation.
            reconContext.setStage(ReconStage.ACTIVE_RECONCILING_SOURCE);

            // Report state stage for the progress service state persistence providers
            reconContext.updateReconProgressState();

            stats.sourcePhaseStart();
            long sourcePhaseStart = ReconciliationStatistic.startNanoTime(reconContext);
            // False only on the first pass, so the page fetched before the empty check is
            // reconciled first.
            boolean queryNextPage = false;
            logger.info("Performing source sync for recon {} on mapping {}", reconId,
                    mapping.getName());
            // Each pass reconciles one page with its own ReconPhase, and the loop stops once the
            // latest result has no paging cookie. With three pages, the first fetched page is
            // reused and two more are queried, each with the previous page's cookie. A single page
            // runs once.
            do {
                if (queryNextPage) {
                    logger.debug("Querying next page of source ids");
                    long pagedSourceQueryStart = ReconciliationStatistic.startNanoTime(reconContext);
                    sourceQueryResult = reconContext.querySourceIter(mapping.getReconSourceQueryPageSize(),
                            sourceQueryResult.getPagingCookie());
                    sourceIter = sourceQueryResult.getIterator();
                    stats.addDuration(ReconciliationStatistic.DurationMetric.sourceQuery, pagedSourceQueryStart);
                }
                final ReconPhase sourcePhase =
                        new ReconPhase(sourceIter, reconContext, context, allLinks, targetIdRegistry,
                                sourceRecon);
                sourcePhase.setFeedSize(mapping.getFeedSize());
                // Only the source phase is given a progress state update interval. The target
                // phase below sets just the feed size.
                sourcePhase.setProgressStateUpdateInterval(mapping.getReconProgressStateUpdateInterval());
                sourcePhase.execute();
                // Every later pass queries the next page using the cookie from the page just
                // reconciled.
                queryNextPage = true;

                // Report state stage for the progress service state persistence providers
                reconContext.updateReconProgressState();
            } while (sourceQueryResult.getPagingCookie() != null);
            stats.addDuration(ReconciliationStatistic.DurationMetric.sourcePhase, sourcePhaseStart);
            stats.sourcePhaseEnd();
            phaseTimer.close();

            if (reconContext.getReconHandler().isRunTargetPhase()) {
                // Perform the target phase of reconciliation
                long targetPhaseStart = ReconciliationStatistic.startNanoTime(reconContext);
                reconContext.setStage(ReconStage.ACTIVE_RECONCILING_TARGET);

                // Report state stage for the progress service state persistence providers
                reconContext.updateReconProgressState();

                // Holds the ids the registry reports after the source phase. Only queried target
                // entries whose id is in this collection go to the target phase. If 3 of 10
                // queried ids remain, 3 entries are reconciled.
                Collection<String> targetPhaseIds = targetIdRegistry.getTargetPhaseIds();
                logger.debug("Going to run target phase on {} remaining targets after source phase",
                        targetPhaseIds.size());
                phaseTimer = metricsCollector.getTimer(EVENT_RECON_TARGET).start();
                List<ResultEntry> remainingTargetObjects = existingTargetObjects.stream()
                        .filter(entry -> targetPhaseIds.contains(entry.getId()))
                        .collect(Collectors.toList());
                stats.targetPhaseStart();
                // Gets a null registry, because target ids are recorded only during the source
                // phase.
                final ReconPhase targetPhase =
                        new ReconPhase(remainingTargetObjects.iterator(), reconContext, context,
                                allLinks, null, targetRecon);
                targetPhase.setFeedSize(mapping.getFeedSize());
                targetPhase.execute();
                stats.addDuration(ReconciliationStatistic.DurationMetric.targetPhase, targetPhaseStart);
                stats.targetPhaseEnd();
                phaseTimer.close();
            }

            stats.reconEnd();

            // Possibly evaluate the reconContext according to a script defined in the mapping
            reconContext.setStage(ReconStage.ACTIVE_PROCESSING_RESULTS);
            // The stage is set to ACTIVE_PROCESSING_RESULTS before the script runs. If the script
            // then throws a SynchronizationException, the handler below sees that stage and does
            // not invoke the script again.
            mapping.invokeResultScript(reconContext, context);

            // Indicate reconciliation has completed successfully.
            reconContext.setStage(ReconStage.COMPLETED_SUCCESS);

            // Report state stage for the progress service state persistence providers
            reconContext.updateReconProgressState();

            // Log the overall result
            reconLogSupport.logReconEndSuccess(reconContext, context);

            return Promises.newResultPromise(reconContext);

        } catch (InterruptedException ex) {
            // Both cancellation and other interrupts arrive here, and the context's canceled flag
            // chooses between the CANCELED and FAILED stages. The result script still runs, with
            // any error from it only logged, before a failed promise is returned.
            SynchronizationException syncException;
            if (reconContext.isCanceled()) {
                reconContext.setStage(ReconStage.COMPLETED_CANCELED);
                syncException = new SynchronizationException("Reconciliation canceled: " + reconContext.getReconId());
            } else {
                reconContext.setStage(ReconStage.COMPLETED_FAILED);
                syncException = new SynchronizationException("Interrupted execution of reconciliation", ex);
            }
            try {
                mapping.invokeResultScript(reconContext, context);
            } catch (SynchronizationException se) {
                logger.error("Exception thrown from result script while handling "
                        + "InterruptedException!", se);
            }
            logger.error("doRecon interrupted: " + ex.getMessage(), ex);
            // Restores the interrupt status, which was cleared when the InterruptedException was
            // thrown.
            Thread.currentThread().interrupt();
            return Promises.newExceptionPromise(syncException);
        } catch (SynchronizationException e) {
            // A canceled run does not record this exception as its failure cause.
            if (!reconContext.isCanceled()) {
                reconContext.setFailureCause(e);
            }
            // When the failure came before results processing, the script runs with the stage
            // current at the failure and then again with COMPLETED_FAILED. When the failure came
            // during or after the script, only the stage is changed.
            if (reconContext.getStage() != ReconStage.ACTIVE_PROCESSING_RESULTS
                   && reconContext.getStage() != ReconStage.COMPLETED_SUCCESS) {
                try {
                    mapping.invokeResultScript(reconContext, context);
                } catch (SynchronizationException se) {
                    logger.error("Exception thrown from result script while handling "
                            + "SynchronizationException!", se);
                }
                reconContext.setStage(ReconStage.COMPLETED_FAILED);
                try {
                    mapping.invokeResultScript(reconContext, context);
                } catch (SynchronizationException se) {
                    logger.error("Exception thrown from result script while handling "
                            + "SynchronizationException!", se);
                }
            } else {
                reconContext.setStage(ReconStage.COMPLETED_FAILED);
            }
            // Ends the statistics before the failure is logged, so the log sees final figures.
            stats.reconEnd();
            try {
                reconLogSupport.logReconEndFailure(reconContext, context);
            } catch (SynchronizationException se) {
                logger.error("Exception thrown while logging recon failure while handling "
                        + "SynchronizationException!", se);
            }

            logger.error("doRecon failed: " + e.getMessage(), e);
            return Promises.newExceptionPromise(e);
        } catch (Exception e) {
            // The stage is set first, so the result script sees COMPLETED_FAILED. The exception is
            // then stored as the failure cause and returned wrapped in a SynchronizationException.
            reconContext.setStage(ReconStage.COMPLETED_FAILED);
            try {
                mapping.invokeResultScript(reconContext, context);
            } catch (SynchronizationException se) {
                logger.error("Exception thrown from result script while handling "
                        + "Exception!", se);
            }
            stats.reconEnd();
            reconContext.setFailureCause(e);
            try {
                reconLogSupport.logReconEndFailure(reconContext, context);
            } catch (SynchronizationException se) {
                logger.error("Exception thrown while logging recon failure while handling "
                        + "Exception!", se);
            }
            logger.error("doRecon failed: " + e.getMessage(), e);
            return Promises.newExceptionPromise(new SynchronizationException("Synchronization failed", e));
        } finally {
            // Runs after success, after the empty-source return and after every failure. Errors
            // from persisting progress here are logged so that the cleanup steps below still run.
            try {
                reconContext.updateReconProgressState();
            } catch (SynchronizationException se) {
                logger.error("Exception thrown while updating recon progress state after exception"
                        + " handling!", se);
            }
            reconContext.cleanupState();
            ObjectSetContext.pop();
            // Several paths above already end the statistics, and this guard keeps them from being
            // ended twice.
            if (!stats.hasEnded()) {
                stats.reconEnd();
            }
            phaseTimer.close();
        }
    }
}
