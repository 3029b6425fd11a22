package org.braledex.openidm.cluster;

/**
 * The kinds of cluster events.
 */
public enum ClusterEventType {
    /** Another node starts recovering the work of a node that failed. */
    RECOVERY_INITIATED,
    /** A node shut down. */
    INSTANCE_SHUTDOWN,
    /** An event of a component of its own, told apart by listener and instance id. */
    CUSTOM
}
