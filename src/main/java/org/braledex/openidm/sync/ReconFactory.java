/*
 * Builds reconciliation collaborators, one new object per call; cancellation needs the persistence
 * and dispatch, and the listener needs the cancellation, so callers create them in that order.
 */
package org.braledex.openidm.sync;

import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.cluster.ClusterManagementService;

/**
 * Factory for creating Recon objects. Methods are not final, so they can be
 * overridden.
 */
class ReconFactory {

    /**
     * Each call returns a distinct instance, so cancellation and listener share progress state
     * only if the caller passes them the same one.
     */
    RepoReconProgressStatePersistence newReconProgressStatePersistence(final IDMConnectionFactory connectionFactory) {
        return new RepoReconProgressStatePersistence(connectionFactory);
    }

    ReconCancellation newReconCancellation(
            final RepoReconProgressStatePersistence reconProgressStatePersistence,
            final ReconEventDispatch reconEventDispatch) {
        return new ReconCancellation(reconProgressStatePersistence, reconEventDispatch);
    }

    ReconEventDispatch newReconEventDispatch(final ClusterManagementService cms) {
        return new ReconEventDispatch(cms);
    }

    ReconEventListener newReconEventListener(final ReconCancellation reconCancellation,
            final RepoReconProgressStatePersistence progressStatePersistence) {
        return new ReconEventListener(reconCancellation, progressStatePersistence);
    }
}
