package org.braledex.openidm.sync;

/**
 * If this node is shutting down or shut down while performing the work of a reconcile operation then the remaining
 * work transactions should abort with this exception so that the dependent reconcile instance can terminate the
 * reconciliation process.
 */
class NodeShutdownException extends SynchronizationException {
    /**
     * The class is serializable because of its exception superclass, so it declares a fixed
     * version id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * This takes only a message and has no cause, because the abort comes from the node shutting
     * down rather than from another error.
     */
    NodeShutdownException(final String message) {
        super(message);
    }

}
