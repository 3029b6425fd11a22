package org.braledex.openidm.sync;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ForbiddenException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.ResourceException;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceVendor("BraleDex AS.")
@ServiceDescription("Reconciliation Cancellation")
@Component(name = ReconCancellation.PID, service = { ReconCancellation.class })
public class ReconCancellation {

    static final String PID = "org.braledex.openidm.recon.cancellation";

    private static final Logger logger = LoggerFactory.getLogger(ReconCancellation.class);

    static final String CANCEL_RECON_ACTION = "cancel";

    static final String MARK_CANCELED_RECON_ACTION = "markCanceled";

    // Cancelled ids are dropped after 120 minutes without a read, so a recon that keeps polling
    // stays cancelled while an idle entry frees its memory.
    private static final long DEFAULT_EXPIRE_TIME_MIN = 120L;

    /**
     * Ids of cancelled recons. Entries expire after a period without access,
     * to prevent memory saturation.
     */
    private final Cache<String, Long> canceledRecons = CacheBuilder.newBuilder()
            .expireAfterAccess(DEFAULT_EXPIRE_TIME_MIN, TimeUnit.MINUTES).build();

    private final RepoReconProgressStatePersistence reconProgressStatePersistence;

    private final ReconEventDispatch reconEventDispatch;

    /**
     * Indicates that this node is shutting down.
     */
    private volatile boolean nodeShuttingDown;

    /**
     * Constructor.
     *
     * @param reconProgressStatePersistence recon progress state persistence service
     * @param reconEventDispatch recon event dispatch service
     */
    @Activate
    public ReconCancellation(@Reference RepoReconProgressStatePersistence reconProgressStatePersistence,
            @Reference ReconEventDispatch reconEventDispatch) {
        this.reconEventDispatch = reconEventDispatch;
        this.reconProgressStatePersistence = reconProgressStatePersistence;
        // Starts false; a fresh instance accepts work until nodeShuttingDown is called.
        nodeShuttingDown = false;
    }

    /**
     * Returns True if {@code reconId} has been cancelled, otherwise returns False.
     *
     * @param reconId the recon id of the recon to be checked for cancellation
     * @return true if the recon with id equal to {@code reconId} has been cancelled, false otherwise.
     */
    boolean isReconCancelled(String reconId) {
        // Only the local cache is consulted; a cancel issued on another node is seen here once its
        // cluster event has been handled.
        return canceledRecons.getIfPresent(reconId) != null;
    }

    /**
     * Cancels the recon with id equal to {@code reconId}.
     *
     * @param reconId id of the recon to cancel
     * @return a map with "_id", "action" and "status" fields
     * @throws SynchronizationException in case an error occurs while reading the state of the recon
     * @throws ForbiddenException if the referenced recon is already cancelled or complete and therefore
     *                            cannot be canceled
     * @throws NotFoundException if a recon with the provided id does not exist
     */
    Map<String, Object> cancelRecon(String reconId)
            throws SynchronizationException, ForbiddenException, NotFoundException {

        // Runs first so an already cancelled, complete or unknown recon throws before anything is
        // cached or broadcast.
        excludeIllegalStates(reconId);
        Map<String, Object> result = new LinkedHashMap<>();

        // Cached locally before dispatching, so this node sees the cancel even if the cluster
        // event is slow or never comes back to it.
        cacheCancelledReconId(reconId);
        logger.debug("Recon id {} cached as cancelled.", reconId);

        reconEventDispatch.dispatchReconCancellationEvent(reconId);
        logger.debug("Recon cancellation event dispatched for recon id {}.", reconId);

        result.put("_id", reconId);
        result.put("action", CANCEL_RECON_ACTION);
        // INITIATED because running work notices the flag only on its next check; the recon has
        // not stopped yet.
        result.put("status", "INITIATED");
        return result;
    }

    /**
     * Forces an attempt to mark as canceled the recon with id equal to {@code reconId}.
     * This method should only be used to clean up recon runs that have suffered a catastrophic failure
     * on their initiating node. In any other case use {@link ReconCancellation#cancelRecon(String)}.
     * <p>
     * This operation is asynchronous, but does not require cluster communication.
     *
     * @param reconId the recon id of the recon to mark as canceled
     * @return a promise of a {@link JsonValue} containing the recon id and cancellation status
     *          <ol>
     *              <li>id the recon id
     *              <li>action the requested action (markCanceled)
     *              <li>status a status of the result (COMPLETED|FAILED)
     *              <li>message optional failure message
     *          </ol>
     */
    Promise<JsonValue, ResourceException> markCanceled(String reconId) {

        // Failures are turned into a FAILED result carrying the message rather than a failed
        // promise, so callers always get a response body.
        return reconProgressStatePersistence.forceMarkCanceled(reconId)
                .then(v -> json(object(
                        field("_id", reconId),
                        field("action", MARK_CANCELED_RECON_ACTION),
                        field("status", "COMPLETED"))))
                .thenCatch(e -> json(object(
                        field("_id", reconId),
                        field("action", MARK_CANCELED_RECON_ACTION),
                        field("status", "FAILED"),
                        field("message", e.getMessage()))));
    }

    /**
     * Sets the state variable indicating that this node is in the process of shutting down.
     */
    void nodeShuttingDown() {
        nodeShuttingDown = true;
    }

    /**
     * Resets the state variable indicating that this node is in the process of shutting down.
     */
    void clearNodeShutdown() {
        nodeShuttingDown = false;
    }

    /**
     * Indicates whether this node is currently shutting down.
     *
     * @return true if this node is currently shutting down, false otherwise
     */
    boolean isNodeShuttingDown() {
        return nodeShuttingDown;
    }

    /**
     * Checks whether the specified Reconciliation, which has been requested to be canceled,
     * has already been cancelled or completed.
     *
     * @param reconId the recon id (identifier) of the recon to be tested
     * @throws ForbiddenException if the recon for the provided id is already cancelled or complete
     * @throws NotFoundException if the recon for the provided id does not exist
     * @throws SynchronizationException in case an error was encountered while reading
     *                                  previous recon state
     */
    private void excludeIllegalStates(String reconId)
        throws ForbiddenException, NotFoundException, SynchronizationException {

        // A local cache hit is enough to reject without reading persisted state.
        if (isReconCancelled(reconId)) { // recon has already been canceled i.e. exists on this node
            throw new ForbiddenException("Reconciliation " + reconId + " has already been cancelled.");
        } else {
            // The aggregated state is read because the recon may be running on another node; an
            // empty result means no node knows the id.
            Optional<ReconProgressState> optionalReconProgressState
                    = reconProgressStatePersistence.getAggregatedInstance(reconId);
            if (optionalReconProgressState.isPresent()) { // recon exists, now have to check whether it's complete
                if (optionalReconProgressState.get().getReconStage().isComplete()) {
                    throw new ForbiddenException("Reconciliation " + reconId + " is complete, and thus cannot be canceled.");
                }
            } else { // recon is nowhere to be found, so we can bail
                throw new NotFoundException("Reconciliation with id " + reconId + " not found.");
            }
        }
    }

    /**
     * Handles a clustered recon cancellation event by caching the specified {@code reconId} as cancelled.
     *
     * @param reconId the recon id (identifier) of the recon needing to be cancelled
     */
    void handleCancellationEvent(String reconId) {
        cacheCancelledReconId(reconId);
        logger.debug("Recon {} cached as cancelled upon receipt of a clustered recon cancellation event.", reconId);
    }

    /**
     * Caches the specified {@code reconId} as cancelled.
     *
     * @param reconId the recon id (identifier) of the recon to be cached as cancelled
     */
    private void cacheCancelledReconId(String reconId) {
        // Only the presence of the key matters; the stored time value is never read here.
        canceledRecons.put(reconId, Math.abs(System.nanoTime()));
    }
}
