package org.braledex.openidm.sync;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.openidm.sync.ReconEventListener.CLUSTERED_RECON_CANCELLATION_EVENT_ID;
import static org.braledex.openidm.sync.ReconEventListener.CLUSTERED_RECON_EVENT_LISTENER_ID;

import org.braledex.json.JsonValue;
import org.braledex.openidm.cluster.ClusterEvent;
import org.braledex.openidm.cluster.ClusterEventType;
import org.braledex.openidm.cluster.ClusterManagementService;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

@ServiceVendor("BraleDex AS.")
@ServiceDescription("Reconciliation Event Dispatch")
@Component(name = ReconEventDispatch.PID, service = { ReconEventDispatch.class })
public class ReconEventDispatch {

    static final String PID = "org.braledex.openidm.recon.eventdispatch";

    static final String RECON_ID_KEY = "reconId";

    private final ClusterManagementService clusterManagementService;

    /**
     * Constructor.
     *
     * @param clusterManagementService cluster management service
     */
    @Activate
    public ReconEventDispatch(@Reference ClusterManagementService clusterManagementService) {
        this.clusterManagementService = clusterManagementService;
    }

    /**
     * Dispatches a clustered recon cancellation event over to {@link ClusterManagementService} via
     * the {@link ClusterEvent}.
     *
     * @param reconId the recon id (identifier) of the recon for which a cancellation event is broadcast
     */
    void dispatchReconCancellationEvent(String reconId) {
        // Sending the event lets every node that receives it add the id to its own cancellation
        // cache.
        clusterManagementService.sendEvent(newClusteredReconCancellationEvent(reconId));
    }

    /**
     * Packs a JSON value object for the specified reconId.
     *
     * @param reconId the recon id (identifier) to pack inside the json value object
     * @return a json value containing a JSON object with the provided recon id
     */
    private JsonValue newReconIdEventPayload(String reconId) {
        // The key is shared with ReconEventListener, which reads the id back with the same
        // RECON_ID_KEY.
        return json(object(
            field(RECON_ID_KEY, reconId)
        ));
    }

    /**
     * Creates a new clustered recon cancellation event for the specified recon id.
     *
     * @param reconId the recon id (identifier) to bind to the newly created clustered recon cancellation event
     * @return a new clustered recon cancellation event for the specified recon id
     */
    private ClusterEvent newClusteredReconCancellationEvent(final String reconId) {
        // The listener id routes the event to ReconEventListener and the instance id marks it as a
        // cancellation; both must match the listener's constants.
        return new ClusterEvent(
                ClusterEventType.CUSTOM,
                CLUSTERED_RECON_CANCELLATION_EVENT_ID, CLUSTERED_RECON_EVENT_LISTENER_ID,
                newReconIdEventPayload(reconId));
    }

}
