/*
 * Receives cluster events and turns recon cancellation events into a local cancellation mark
 * through ReconCancellation, so that other nodes learn of a cancel started elsewhere. The listener
 * and instance ids used for matching are the same constants ReconEventDispatch uses to build the
 * events it sends.
 */
package org.braledex.openidm.sync;

import static org.braledex.openidm.sync.ReconEventDispatch.RECON_ID_KEY;

import org.braledex.openidm.cluster.ClusterEvent;
import org.braledex.openidm.cluster.ClusterEventListener;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceVendor("BraleDex AS.")
@ServiceDescription("Clustered Reconciliation Event Listener")
@Component(name = ReconEventListener.PID, service = { ReconEventListener.class })
public class ReconEventListener implements ClusterEventListener {

    static final String PID = "org.braledex.openidm.recon.clustered.event.listener";

    private static final Logger logger = LoggerFactory.getLogger(ReconEventListener.class);

    // Must match the listener id ReconEventDispatch puts on its events; events carrying any other
    // listener id are ignored.
    static final String CLUSTERED_RECON_EVENT_LISTENER_ID = "clusteredReconEventListener";

    static final String CLUSTERED_RECON_CANCELLATION_EVENT_ID = "clusteredReconCancellationEvent";

    private final ReconCancellation reconCancellation;

    private final RepoReconProgressStatePersistence reconProgressStatePersistence;

    @Activate
    public ReconEventListener(@Reference ReconCancellation reconCancellation,
            @Reference RepoReconProgressStatePersistence reconProgressStatePersistence) {
        this.reconCancellation = reconCancellation;
        this.reconProgressStatePersistence = reconProgressStatePersistence;
    }

    @Override
    public boolean handleEvent(ClusterEvent event) {

        // Events are matched on listener id first, and only then on instance id, so unknown
        // instance ids are logged only for this listener's own events.
        if (CLUSTERED_RECON_EVENT_LISTENER_ID.equals(event.getListenerId())) {
            if (CLUSTERED_RECON_CANCELLATION_EVENT_ID.equals(event.getInstanceId())) {
                // Reads the reconId key, which ReconEventDispatch writes into the event payload.
                String reconId = event.getDetails().get(RECON_ID_KEY).required().asString();
                logger.debug("Processing cancellation event for clustered reconciliation job with id {}.", reconId);
                reconCancellation.handleCancellationEvent(reconId);
            } else {
                logger.warn("Unexpected state: dealing with event for {}, but event instance id, {}, unknown.",
                        CLUSTERED_RECON_EVENT_LISTENER_ID, event.getInstanceId());
            }
        }

        // Returns true for every event, including ignored or unknown ones.
        return true;
    }

}
