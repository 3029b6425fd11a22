package org.braledex.openidm.sync;

import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Represents the synchronization queue which handles acquiring, locking,
 * deleting, and operational actions against the queue for data manipulation.
 */
public interface SynchronizationQueue {

    /**
     * Submits a synchronization event to the queue.
     *
     * @param synchronizationEvent the event to submit
     * @return the event in its current state
     */
    Promise<SynchronizationEvent, ResourceException> submit(SynchronizationEvent synchronizationEvent);

    /**
     * Removes the event from the queue.
     *
     * @param synchronizationEvent used for determining what entity to delete from the queue
     * @return the resulting event that has been deleted
     */
    Promise<SynchronizationEvent, ResourceException> discard(SynchronizationEvent synchronizationEvent);

    /**
     * Acquires the given event.
     *
     * @param synchronizationEvent used for determining what entity to acquire from the queue
     * @return the resulting event that has been acquired
     */
    Promise<SynchronizationEvent, ResourceException> acquire(SynchronizationEvent synchronizationEvent);

    /**
     * Release any synchronization events assigned to the given node for recovery.
     *
     * @param node whose acquired synchronization events are released
     * @return the result of the release
     */
    Promise<String, ResourceException> releaseForRecovery(String node);

    /**
     * Release the reference of the synchronization event that must be currently acquired by a given node.
     *
     * @param synchronizationEvent used for determining what entity to release from the queue
     * @return the resulting event that has been released
     */
    Promise<SynchronizationEvent, ResourceException> release(SynchronizationEvent synchronizationEvent);

    /**
     * Polls the queue based upon the resource collection, query resource handler, size and only
     * pending state.
     *
     * @param context the context
     * @param resourceCollection the collection to query
     * @param queryHandler handler to process the queue results
     * @param pageSize page size to use while polling
     * @param pendingOnly boolean which controls if we should target only pending events
     * @return promise containing query response to result
     */
    Promise<QueryResponse, ResourceException> poll(Context context, String resourceCollection,
                                                   QueryResourceHandler queryHandler, int pageSize, boolean pendingOnly);
}
