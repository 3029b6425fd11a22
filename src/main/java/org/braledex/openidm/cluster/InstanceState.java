package org.braledex.openidm.cluster;

/**
 * The state of a node of the cluster.
 */
public class InstanceState {

    /** The node runs. */
    public static final int STATE_RUNNING = 1;
    /** The node is down. */
    public static final int STATE_DOWN = 3;

    /**
     * The state is kept as given; nothing here checks that it is one of the two constants.
     */
    private final String instanceId;
    private final int state;

    /**
     * Creates the state of a node.
     *
     * @param instanceId the node's id
     * @param state {@link #STATE_RUNNING} or {@link #STATE_DOWN}
     */
    public InstanceState(String instanceId, int state) {
        this.instanceId = instanceId;
        this.state = state;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public int getState() {
        return state;
    }
}
