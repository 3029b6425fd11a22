package org.braledex.openidm.cluster;

import org.braledex.json.resource.ResourceException;

/**
 * The cluster this node belongs to: its instance id, the nodes that run, and the events sent between them.
 */
public interface ClusterManagementService {

    /**
     * Returns the id of this node, the {@code openidm.node.id} boot property.
     *
     * @return the instance id
     */
    String getInstanceId();

    /**
     * Tells whether this node works in a cluster of several nodes (recovery and balancing between nodes).
     *
     * @return true in a cluster
     */
    boolean isEnabled();

    /**
     * Returns the number of nodes that are running.
     *
     * @return the count, at least 1 when this node runs
     * @throws ResourceException when the cluster's state cannot be read
     */
    int getRunningNodeCount() throws ResourceException;

    /**
     * Returns the state of a node.
     *
     * @param instanceId the node's id
     * @return its state
     * @throws ResourceException 404 when the cluster knows no such node
     */
    InstanceState getInstanceState(String instanceId) throws ResourceException;

    /**
     * Registers a listener of cluster events under an id.
     *
     * @param listenerId the id, which events name in {@link ClusterEvent#getListenerId()}
     * @param listener the listener
     */
    void register(String listenerId, ClusterEventListener listener);

    /**
     * Removes the listener registered under the id.
     *
     * @param listenerId the id
     */
    void unregister(String listenerId);

    /**
     * Sends an event to the listeners of the cluster's nodes.
     *
     * @param event the event
     */
    void sendEvent(ClusterEvent event);
}
