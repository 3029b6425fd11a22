/*
 * Implements the cluster service for a node that always runs alone. It reports a single running
 * node, knows only its own state, and keeps listeners in a concurrent map keyed by id. sendEvent
 * hands each event to every registered listener in-process.
 */
package org.braledex.openidm.cluster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.braledex.json.resource.NotFoundException;
import org.braledex.openidm.core.IdentityServer;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cluster of one node: this node, named by the {@code openidm.node.id} boot property, runs alone. Events it
 * sends reach its own listeners, as they would reach every node of a larger cluster.
 */
@Component(name = ClusterManager.PID, service = ClusterManagementService.class)
public class ClusterManager implements ClusterManagementService {

    static final String PID = "org.braledex.openidm.cluster";

    private static final Logger logger = LoggerFactory.getLogger(ClusterManager.class);

    /**
     * Read once per component instance from the IdentityServer boot properties. getInstanceState
     * compares against it.
     */
    private final String instanceId = IdentityServer.getInstance().getProperty("openidm.node.id");
    /**
     * Concurrent, so listeners can be registered or removed while sendEvent iterates. Registering
     * an id again replaces its listener.
     */
    private final Map<String, ClusterEventListener> listeners = new ConcurrentHashMap<>();

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public boolean isEnabled() {
        // False even though events still reach local listeners, because there is no other node to
        // recover or balance with.
        return false;
    }

    @Override
    public int getRunningNodeCount() {
        return 1;
    }

    @Override
    public InstanceState getInstanceState(String nodeId) throws NotFoundException {
        // Any id other than this node's, including null, is reported as an unknown node.
        if (!instanceId.equals(nodeId)) {
            throw new NotFoundException("No cluster node " + nodeId);
        }
        return new InstanceState(instanceId, InstanceState.STATE_RUNNING);
    }

    @Override
    public void register(String listenerId, ClusterEventListener listener) {
        listeners.put(listenerId, listener);
    }

    @Override
    public void unregister(String listenerId) {
        listeners.remove(listenerId);
    }

    @Override
    public void sendEvent(ClusterEvent event) {
        listeners.forEach((id, listener) -> {
            // A false return is only logged, and delivery goes on to the remaining listeners.
            if (!listener.handleEvent(event)) {
                logger.warn("Cluster listener {} did not handle a {} event", id, event.getType());
            }
        });
    }
}
