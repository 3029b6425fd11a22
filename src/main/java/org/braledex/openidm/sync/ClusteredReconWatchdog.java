/*
 * Finds clustered reconciliations that the repository still records as incomplete, and asks the
 * job dispatcher to schedule completion for any source page whose phase jobs have finished but
 * have not rolled up. Each run() call reads the incomplete recon ids, loads an aggregated progress
 * state for each, keeps only the clustered ones, and then hands each recon's id, mapping name and
 * association flag to the dispatcher. The dispatcher decides whether scheduling is needed. Recons
 * whose state cannot be loaded are skipped.
 */
package org.braledex.openidm.sync;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.braledex.openidm.sync.impl.cluster.ClusteredReconJobDispatch;
import org.braledex.openidm.util.ContextUtil;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * This class will occasionally scan for any invalid state in repo progress state.  Specifically, it will detect and
 * fix currently-executing clustered recon jobs by re-scheduling completion for any source page in which each phase
 * job has completed but which has not yet rolled up to its source page.
 */
@Component(
        name = ClusteredReconWatchdog.NAME,
        service = ClusteredReconWatchdog.class
)
public class ClusteredReconWatchdog implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(ClusteredReconWatchdog.class);

    static final String NAME = "org.braledex.openidm.sync.clusteredreconwatchdog";

    /**
     * Used negated, so the progress query asks for recons whose completion state is false.
     */
    private static final boolean COMPLETE = true;

    private final RepoReconProgressStatePersistence reconProgressStatePersistence;

    private final ClusteredReconJobDispatch clusteredReconJobDispatch;

    @Activate
    public ClusteredReconWatchdog(@Reference RepoReconProgressStatePersistence reconProgressStatePersistence,
                                  @Reference ClusteredReconJobDispatch clusteredReconJobDispatch) {
        this.reconProgressStatePersistence = reconProgressStatePersistence;
        this.clusteredReconJobDispatch = clusteredReconJobDispatch;
    }

    @Override
    public void run() {
        try {
            // Each recon gets its own fresh internal context rather than one shared across the
            // loop.
            getCurrentlyActiveClusteredRecons().forEach(rps ->
                    clusteredReconJobDispatch.scheduleOrphanedSourcePageCompletionJobIfNecessary(
                            ContextUtil.createInternalContext(),
                            rps.getReconId(),
                            rps.getMappingName(),
                            rps.persistAssociations()));
        } catch (Exception e) {
            // Any failure, including one from the dispatcher, ends this pass after logging, and
            // the remaining recons wait for a later run.
            logger.error("ClusteredReconWatchdog caught exception ensuring source page job completion health: " + e, e);
        }
    }

    private List<ReconProgressState> getCurrentlyActiveClusteredRecons() {
        // Ids map to optional states, absent ones are dropped, and only states reporting clustered
        // execution remain.
        return reconProgressStatePersistence.getReconIdsByCompletionState(!COMPLETE)
                .stream()
                .map(this::getAggregatedInstance)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(ReconProgressState::isClustered)
                .collect(Collectors.toList());
    }

    private Optional<ReconProgressState> getAggregatedInstance(String reconId) {
        Optional<ReconProgressState> reconProgressState;

        try {
            // A SynchronizationException for one id is turned into an empty result, so one
            // unreadable recon does not stop the scan of the others.
            reconProgressState = reconProgressStatePersistence.getAggregatedInstance(reconId);
        } catch (SynchronizationException e) {
            // Nothing we can do here, keep iterating recon ids
            reconProgressState = Optional.empty();
        }

        return reconProgressState;
    }
}
