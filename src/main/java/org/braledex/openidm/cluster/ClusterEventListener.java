package org.braledex.openidm.cluster;

/**
 * Receives the events sent in the cluster.
 */
@FunctionalInterface
public interface ClusterEventListener {

    /**
     * Handles an event.
     *
     * @param event the event
     * @return true when it was handled, false when it could not be
     */
    boolean handleEvent(ClusterEvent event);
}
