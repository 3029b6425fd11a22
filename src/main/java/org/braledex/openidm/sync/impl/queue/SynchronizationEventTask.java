package org.braledex.openidm.sync.impl.queue;

import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.ResourceException;
import org.braledex.monitoring.api.instrument.Tags;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.sync.ObjectMapping;
import org.braledex.openidm.sync.ObjectSetContext;
import org.braledex.openidm.sync.SynchronizationEvent;
import org.braledex.openidm.sync.SynchronizationException;
import org.braledex.openidm.sync.SynchronizationQueue;
import org.braledex.openidm.sync.failure.SyncFailure;
import org.braledex.openidm.sync.failure.SyncFailureHandler;
import org.braledex.openidm.sync.failure.SyncFailureHandlerFactory;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.services.context.Context;
import org.braledex.util.Action;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that processes a queued synchronization event, retrying it while the
 * event remains runnable.
 */
public class SynchronizationEventTask implements Runnable {

    /**
     * Setup logging for the {@link SynchronizationEventTask}.
     */
    private final static Logger logger = LoggerFactory.getLogger(SynchronizationEventTask.class);

    /** The queued event. */
    private final SynchronizationEvent queuedEvent;

    /** The synchronization queue. */
    private final SynchronizationQueue synchronizationQueue;

    /** The failure handler factory. */
    private final SyncFailureHandlerFactory failureHandlerFactory;

    /** The context for the queued event. */
    private final Context context;

    /** The metrics collector. */
    private final MetricsCollector metricsCollector;

    /** The mapping. */
    private final ObjectMapping mapping;

    /**
     * Creates a new SynchronizationEventTask instance.
     *
     * @param synchronizationQueue queue.
     * @param mapping ObjectMapping to synchronize according to
     * @param event an {@link SynchronizationEvent}
     * @param failureHandlerFactory failure handler factory
     * @param metricsCollector collector
     */
    public SynchronizationEventTask(SynchronizationQueue synchronizationQueue, ObjectMapping mapping,
                              SynchronizationEvent event,
                              SyncFailureHandlerFactory failureHandlerFactory,
                              MetricsCollector metricsCollector) {
        this.synchronizationQueue = synchronizationQueue;
        queuedEvent = event;
        context = queuedEvent.getContext();
        this.failureHandlerFactory = failureHandlerFactory;
        this.metricsCollector = metricsCollector;
        this.mapping = mapping;
    }

    @Override
    public void run() {
        final Thread currentThread = Thread.currentThread();
        final String oldName = currentThread.getName();
        // The event id in the thread name tags log lines from this run; the old name is restored
        // in the outer finally so a reused thread does not keep it.
        currentThread.setName("Processing-" + queuedEvent.getId());

        try {
            // After the loop, non-null means every attempt failed or the wait was interrupted, and
            // the post-retry handler runs. If the event is not runnable at the start, nothing runs
            // and no handler is called.
            SynchronizationException lastException = null;
            while (queuedEvent.isRunnable()) {
                try {
                    // The event's own context is pushed for each attempt and cleared in the
                    // finally block, so nothing carries over to the next attempt or task.
                    ObjectSetContext.push(context);
                    syncEvent();
                    // No error, exit the while
                    lastException = null;
                    // A success leaves without markRun, so only failed attempts are counted.
                    break;
                } catch (SynchronizationException e) {
                    lastException = e;
                    try {
                        // The delay also follows the last failed attempt, before isRunnable is
                        // checked again.
                        Thread.sleep(mapping.getQueuedSyncRetryDelay());
                    } catch (InterruptedException ie) {
                        logger.error("Interrupted waiting for retry. Discarding event {}.", queuedEvent.getId(), ie);
                        // Reaffirm the thread's interrupt status.
                        Thread.currentThread().interrupt();
                        // lastException stays set, so the failure handler still runs after an
                        // interrupt.
                        break;
                    }
                } finally {
                    ObjectSetContext.clear();
                }
                // Marks one used attempt; together with isRunnable this limits the retries.
                queuedEvent.markRun();
            }
            if (lastException != null) {
                logger.info("Exhausted retries for {} calling postRetryHandler", queuedEvent.getId());
                handleFailure(lastException);
            }
        } catch (Exception e) {
            // catch all exceptions to log errors
            logger.error("Encountered exception processing event {}", queuedEvent.toJsonValue().toString(), e);
        } finally {
            // Clean up the completed event.
            synchronizationQueue.discard(queuedEvent);
            // The event is discarded whatever the outcome, even when handleFailure has already
            // discarded it.
            currentThread.setName(oldName);
        }
    }

    /**
     * Handles encountered failure for queued synchronization.
     * @param syncException failure
     * @return The failed sync event
     */
    @VisibleForTesting
    Promise<SynchronizationEvent, ResourceException> handleFailure(SynchronizationException syncException) {
        try {
            final SyncFailureHandler handler = failureHandlerFactory
                    .createPostRetry(mapping.getQueuedSyncConfiguration().get("postRetryAction"));
            final SyncFailure details = new SyncFailure(
                    queuedEvent.getId(),
                    queuedEvent.getResourceId(),
                    mapping.getSourceObjectSet(),
                    mapping.getTargetObjectSet(),
                    JsonUtil.writeValueAsString(queuedEvent.toJsonValue()));
            handler.invoke(queuedEvent.getContext(), details, syncException);
            return synchronizationQueue.discard(queuedEvent);
        } catch (Exception se) {
            logger.error("Failed to invoke post retry failure handler", se);
            // The promise wraps the original sync failure, not the handler's exception.
            return new InternalServerErrorException(syncException).asPromise();
        }
    }

    /**
     * Synchronizes a queued event based on its sync action.
     *
     * @throws SynchronizationException if sync fails
     */
    @VisibleForTesting
    void syncEvent() throws SynchronizationException {
        // Timed under the "execution" discriminator; see getEventName.
        metricsCollector.time(getEventName(queuedEvent, "execution"),
                (Action) () -> mapping.sourceModified(queuedEvent));
    }

    /**
     * For mapping "m1", action CREATE and discriminator "execution", the name parts are
     * "sync.queue", "m1", "CREATE", "execution", tagged mapping-name=m1, action=CREATE.
     */
    static Name getEventName(final SynchronizationEvent event, final String discriminator) {
        return Name.name(Tags.of("mapping-name", event.getMapping()).and("action", event.getSyncAction().name()),
                "sync.queue",
                event.getMapping(), event.getSyncAction().name(), discriminator);
    }
}
