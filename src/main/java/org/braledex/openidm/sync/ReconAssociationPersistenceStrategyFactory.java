package org.braledex.openidm.sync;

import static java.util.Objects.requireNonNull;
import static org.braledex.json.JsonValueFunctions.parseBoolean;
import static org.braledex.openidm.sync.ReconAssociationExceptionState.associationExceptionState;
import static org.braledex.openidm.sync.ReconciliationService.ReconAction.reconById;
import static org.braledex.util.promise.Promises.newResultPromise;

import java.util.List;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.script.ExecutableScript;
import org.braledex.openidm.sync.ReconciliationService.ReconAction;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * Service which provides the {@link ReconAssociationPersistenceStrategy} to use for a recon run.
 *
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM SyncOperationFactory")
@Component(name = ReconAssociationPersistenceStrategyFactory.PID, service =
ReconAssociationPersistenceStrategyFactory.class)
public class ReconAssociationPersistenceStrategyFactory {
    static final String PID = "org.braledex.openidm.sync.association.persistenceStrategyFactory";

    /**
     * MetricsCollector.
     */
    @Reference
    private MetricsCollector metricsCollector;

    private final ReconAssociationPersistence reconAssociationPersistence;

    // Default impl which does not persist anything
    private final ReconAssociationPersistenceStrategy noOpAssociationPersistenceStrategy =
            new ReconAssociationPersistenceStrategy() {
                @Override
                public Promise<ResourceResponse, ResourceException> sourcePhaseAssociationMade(Context context,
                        SourceSyncOperation syncOperation, String linkQualifier, String situation, String action,
                        String status, SynchronizationException syncException, String ambiguousTargetObjectIds) {
                    return newResultPromise(null);
                }

                @Override
                public Promise<ResourceResponse, ResourceException> targetPhaseAssociationMade(Context context,
                        TargetSyncOperation syncOperation, String linkQualifier, String situation, String action,
                        String status, SynchronizationException syncException) {
                    return newResultPromise(null);
                }

                @Override
                public Promise<ResourceResponse, ResourceException> reconCompleted(String reconId, String mappingName,
                        List<String> allReconIdsForMapping) {
                    return newResultPromise(null);
                }
            };

    /**
     * Constructor.
     *
     * @param reconAssociationPersistence the association persistence service
     */
    @Activate
    public ReconAssociationPersistenceStrategyFactory(
            @Reference final ReconAssociationPersistence reconAssociationPersistence) {
        this.reconAssociationPersistence = reconAssociationPersistence;
    }

    /**
     * Returns a {@link ReconAssociationPersistenceStrategy} to use for the sync operation.
     *
     * @param reconAction recon action (reconById, Recon...)
     * @param reconId Recon run id
     * @param reconParams Recon params as received by recon request
     * @param mapping the mapping to recon for
     * @param sourceResourceCollection the source resource collection
     * @param targetResourceCollection the target resource collection
     * @param isAnalysisReplace true if this is an analysis recon
     * @param exceptionProcessor script to process exception state to set detail state
     * @return promise of a {@link ReconAssociationPersistenceStrategy}
     * @throws NullPointerException if {@code exceptionProcessor} is null
     */
    Promise<ReconAssociationPersistenceStrategy, ResourceException> associationPersistenceStrategy(
            final ReconAction reconAction,
            final String reconId,
            final JsonValue reconParams,
            final String mapping,
            final String sourceResourceCollection,
            final String targetResourceCollection,
            final boolean isAnalysisReplace,
            final ExecutableScript exceptionProcessor) {

        // The check runs before any branching, so a null script fails at once even when the no-op
        // strategy would have been chosen and the script never used.
        requireNonNull(exceptionProcessor, "Non-null ExecutableScript required to process Exceptions.");

        // For reconById, 1st check for amendments before checking persist associations
        return isReconById(reconAction) ?
                (isReconByIdAssociationAmendmentSpecified(reconParams) ?
                    reconByIdAmendmentStrategy(reconParams, exceptionProcessor) :
                        newResultPromise(noOpAssociationPersistenceStrategy)) :
                (isAssociationPersistenceSpecified(reconParams) ?
                    repoPersistenceStrategy(reconId, mapping, sourceResourceCollection, targetResourceCollection,
                            isAnalysisReplace, exceptionProcessor) :
                        newResultPromise(noOpAssociationPersistenceStrategy));
    }

    private boolean isReconById(final ReconAction reconAction) {
        return reconById == reconAction;
    }

    private boolean isAssociationPersistenceSpecified(JsonValue reconParams) {
        // An absent flag counts as false; the value is parsed as a boolean, so a string such as
        // "true" is also accepted.
        return reconParams.get("persistAssociations").defaultTo(false).as(parseBoolean());
    }

    /**
     * Returns True if association amendment specified for reconById recon run, false otherwise.
     *
     * @param reconParams recon parameters for recon run
     * @return True if we have toBeAmended recon id specified to amend, false if not
     */
    static boolean isReconByIdAssociationAmendmentSpecified(final JsonValue reconParams) {
        // Only a string value counts; a number, object or null under amendReconAssociation is
        // treated as no amendment and yields the no-op strategy.
        return reconParams.get("amendReconAssociation").isString();
    }

    /**
     * Returns reconId of preceding recon run to be amended.
     *
     * @param reconParams recon parameters for the current recon run
     * @return reconId of previous (already completed) recon run that is to be amended
     */
    private Promise<String, ResourceException> getToBeAmendedReconId(final JsonValue reconParams) {
        // Wrapped in a promise so the header check can be chained after it with thenAsync.
        return newResultPromise(reconParams.get("amendReconAssociation").asString());
    }

    /**
     * Returns promise of Amending ReconAssociationPersistenceStrategy on the preceding recon run.
     * Makes sure that association data does exist for the previous recon run.
     *
     * @param reconParams recon parameters - which contains previous recon run to amend
     * @return promise of Amending ReconAssociationPersistenceStrategy
     */
    private Promise<ReconAssociationPersistenceStrategy, ResourceException> reconByIdAmendmentStrategy(
            final JsonValue reconParams, final ExecutableScript exceptionProcessor) {
        // The strategy is only built once the repository confirms a header exists for the run to
        // amend; otherwise the caller gets a BadRequestException naming the id.
        return getToBeAmendedReconId(reconParams)
            .thenAsync(reconId -> // is -id-header- present in repo?
                    reconAssociationPersistence.isAssocHeaderPresent(reconId)
                        .thenAsync(present ->
                                present ? amendingPersistenceStrategy(reconId, exceptionProcessor) :
                                        Promises.newExceptionPromise(new BadRequestException(
                                                "Association data does not exist for specified recon id: " + reconId))));
    }

    /**
     * Returns an Association Persistence Strategy for Amending a previous recon run.
     *
     * @param reconId - recon id of the recon run to amend
     * @param exceptionProcessor script to process exception state to set detail state
     * @return promise of Amending ReconAssociationPersistenceStrategy
     */
    private Promise<ReconAssociationPersistenceStrategy, ResourceException> amendingPersistenceStrategy(
            final String reconId,
            final ExecutableScript exceptionProcessor) {
        return newResultPromise(new AmendingReconAssociationPersistenceStrategy(reconId, exceptionProcessor));
    }

    /**
     * Returns an Association Persistence Strategy for new Recon Run.
     *
     * @param reconId - new recon run id
     * @param mapping mapping being reconciled
     * @param sourceObjectCollection source resource collection
     * @param targetObjectCollection target resource collection
     * @param isAnalysisReplace True if this is an analysis recon
     * @param exceptionProcessor script to process exception state to set detail state
     * @return promise of ReconAssociationPersistenceStrategy for new Recon run
     */
    private Promise<ReconAssociationPersistenceStrategy, ResourceException> repoPersistenceStrategy(
            final String reconId,
            final String mapping,
            final String sourceObjectCollection,
            final String targetObjectCollection,
            final boolean isAnalysisReplace,
            final ExecutableScript exceptionProcessor) {
        // The header is fetched or created before any association is written, so every persisted
        // row has a header for its recon id; a failure here fails the whole promise and no
        // strategy is returned.
        return reconAssociationPersistence
                .getOrCreateAssocHeader(reconId, mapping, sourceObjectCollection, targetObjectCollection,
                        isAnalysisReplace)
                .then(ignore -> new RepoReconAssociationPersistenceStrategy(exceptionProcessor));
    }

    /**
     * Implementation of {@link ReconAssociationPersistenceStrategy} to persist reconciliation association states
     * in the repository.
     */
    private final class RepoReconAssociationPersistenceStrategy implements ReconAssociationPersistenceStrategy {

        private final ExecutableScript exceptionProcessor;

        private RepoReconAssociationPersistenceStrategy(final ExecutableScript exceptionProcessor) {
            this.exceptionProcessor = exceptionProcessor;
        }

        @Override
        public Promise<ResourceResponse, ResourceException> sourcePhaseAssociationMade(Context context,
                SourceSyncOperation syncOperation, String linkQualifier, String situation, String action, String status,
                SynchronizationException syncException, String ambiguousTargetObjectIds) {
            // Each write is timed under a metric keyed by recon id and phase, here "source", so
            // source and target writes are reported separately.
            return metricsCollector.time(
                    reconAssociationPersistence.associationPersistenceMetricName(syncOperation.getReconId(), "source"),
                    () -> reconAssociationPersistence.persistSourcePhaseAssociation(context,
                            syncOperation.getReconId(), syncOperation, linkQualifier, situation, action, status,
                            associationExceptionState(syncException, exceptionProcessor), ambiguousTargetObjectIds));
        }

        @Override
        public Promise<ResourceResponse, ResourceException> targetPhaseAssociationMade(Context context,
                TargetSyncOperation syncOperation, String linkQualifier, String situation, String action, String status,
                SynchronizationException syncException) {
            return metricsCollector.time(
                    reconAssociationPersistence.associationPersistenceMetricName(syncOperation.getReconId(), "target"),
                    () -> reconAssociationPersistence.persistTargetPhaseAssociation(context,
                            syncOperation.getReconId(), syncOperation, linkQualifier, situation, action, status,
                            associationExceptionState(syncException, exceptionProcessor)));
        }

        @Override
        public Promise<ResourceResponse, ResourceException> reconCompleted(String reconId, String mappingName,
                List<String> allReconIdsForMapping) {
            // The header is completed only when this run's id is among the mapping's recon ids;
            // otherwise completion is a no-op that still resolves.
            return allReconIdsForMapping.contains(reconId) ?
                    reconAssociationPersistence.completeAssociationHeader(reconId) :
                        newResultPromise(null);
        }
    }

    /**
     * Implementation of {@link ReconAssociationPersistenceStrategy} that amends previous recon run.
     */
    private final class AmendingReconAssociationPersistenceStrategy implements ReconAssociationPersistenceStrategy {

        private final String reconId;
        private final ExecutableScript exceptionProcessor;

        private AmendingReconAssociationPersistenceStrategy(final String reconId,
                final ExecutableScript exceptionProcessor) {
            this.reconId = reconId;
            this.exceptionProcessor = exceptionProcessor;
        }

        @Override
        public Promise<ResourceResponse, ResourceException> sourcePhaseAssociationMade(Context context,
                SourceSyncOperation syncOperation, String linkQualifier, String situation, String action, String status,
                SynchronizationException syncException, String ambiguousTargetObjectIds) {
            // Writes go to the stored id of the run being amended, not the id of the current sync
            // operation, and are timed under "amendsource".
            return metricsCollector.time(
                    reconAssociationPersistence.associationPersistenceMetricName(reconId, "amendsource"),
                    () -> reconAssociationPersistence.amendReconAssociation(context, this.reconId, syncOperation,
                            linkQualifier, situation, action, status,
                            associationExceptionState(syncException, exceptionProcessor), ambiguousTargetObjectIds));

        }

        @Override
        public Promise<ResourceResponse, ResourceException> targetPhaseAssociationMade(Context context,
                TargetSyncOperation syncOperation, String linkQualifier, String situation, String action, String status,
                SynchronizationException syncException) {
            // Amending only handles the source phase; a target-phase call resolves to an error
            // rather than writing anything.
            return new InternalServerErrorException(
                    "targetPhaseAssociationMade should never be called on "
                            + "AmendingReconAssociationPersistenceStrategy!").asPromise();
        }

        /**
         * The amended run was already completed, so its header is left untouched.
         */
        @Override
        public Promise<ResourceResponse, ResourceException> reconCompleted(String reconId, String mappingName,
                List<String> allReconIdsForMapping) {
            // Nothing to do here as amending previous run
            return newResultPromise(null);
        }
    }
}
