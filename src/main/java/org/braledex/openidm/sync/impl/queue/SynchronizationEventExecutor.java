/*
 * Runs queued synchronization events for one mapping on a single worker thread, retrying each
 * event until it succeeds, its failure is accepted by the failure handler, or shutdown begins. The
 * consumer calls submit with an event it has already acquired from the SynchronizationQueue. The
 * task loops over syncWithRetries, then discards the event from the queue once it is processed, or
 * releases it back if termination cut the retries short. Failed attempts go to a
 * SyncFailureHandler built from the mapping's queued-sync configuration. The volatile terminating
 * flag, set by deactivate, is the state that the shutdown path shares with running tasks.
 */
package org.braledex.openidm.sync.impl.queue;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.braledex.json.resource.ResourceException;
import org.braledex.monitoring.api.instrument.Tags;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.sync.HandleSyncEvent;
import org.braledex.openidm.sync.ObjectMapping;
import org.braledex.openidm.sync.ObjectSetContext;
import org.braledex.openidm.sync.SynchronizationEvent;
import org.braledex.openidm.sync.SynchronizationException;
import org.braledex.openidm.sync.SynchronizationQueue;
import org.braledex.openidm.sync.failure.SyncFailure;
import org.braledex.openidm.sync.failure.SyncFailureHandler;
import org.braledex.openidm.sync.failure.SyncFailureHandlerFactory;
import org.braledex.openidm.sync.failure.SyncHandlerException;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.util.annotations.VisibleForTesting;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = SynchronizationEventExecutor.NAME, service = SynchronizationEventExecutor.class, factory = SynchronizationEventExecutor.NAME)
public class SynchronizationEventExecutor extends ThreadPoolExecutor {
    private static final Logger logger = LoggerFactory.getLogger(SynchronizationEventExecutor.class);

    /** Service name of this component. */
    static final String NAME = "org.braledex.openidm.sync.event.executor";
    private static final String TASK_EXECUTOR_THREAD_NAME_FORMAT = "QueuedTaskExecutor-%d";
    private static final int POOL_SHUTDOWN_TIMEOUT_SECONDS = 10;
    /**
     * With one worker, events submitted here run one after another in submission order.
     */
    private static final int NUM_THREADS = 1;
    private static final ThreadFactory taskExecutorThreadFactory = new ThreadFactoryBuilder()
            .setNameFormat(TASK_EXECUTOR_THREAD_NAME_FORMAT)
            .build();
    private final SynchronizationQueue synchronizationQueue;
    private final HandleSyncEvent handleSyncEvent;
    private final ObjectMapping mapping;
    private final SyncFailureHandler failureHandler;
    private final MetricsCollector metricsCollector;

    /**
     * The queueSize property must be set as an Integer: a missing value unboxes to a
     * NullPointerException and any other type fails the cast, so construction fails.
     */
    private static int getQueueSize(ComponentContext componentContext) {
        return (int) componentContext.getProperties().get("queueSize");
    }
    /**
     * Set only by deactivate; a running task checks it before each attempt, so a shutdown ends its
     * retry loop.
     */
    private volatile boolean terminating = false;

    @Activate
    public SynchronizationEventExecutor(@Reference SynchronizationQueue synchronizationQueue,
            @Reference HandleSyncEvent handleSyncEvent, @Reference(name = "mappingRef") ObjectMapping mapping,
            @Reference SyncFailureHandlerFactory failureHandlerFactory,
            @Reference MetricsCollector metricsCollector, ComponentContext componentContext) {
        // The work queue is bounded by queueSize, so once that many tasks are waiting, submit
        // throws RejectedExecutionException under the default abort policy; the consumer catches
        // that and releases the event.
        super(NUM_THREADS, NUM_THREADS, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(getQueueSize(componentContext)),
                taskExecutorThreadFactory);
        this.synchronizationQueue = synchronizationQueue;
        this.handleSyncEvent = handleSyncEvent;
        this.failureHandler = failureHandlerFactory.create(mapping.getQueuedSyncConfiguration());
        this.metricsCollector = metricsCollector;
        this.mapping = mapping;
        logger.debug("Initializing event executor for {}", mapping.getDisplayName());
    }

    @Deactivate
    void deactivate() {
        try {
            terminating = true;
            shutdown();
            // Waits up to 10 seconds for the running task; shutdownNow in finally then interrupts
            // whatever is still running, and a task interrupted in its retry sleep ends in its
            // InterruptedException branch.
            awaitTermination(POOL_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.debug("SynchronizationEventExecutor interrupted during shutdown.");
        } finally {
            if (!isTerminated()) {
                logger.debug("Timeout waiting for SynchronizationEventExecutor to terminate.");
            }
            shutdownNow();
        }
        logger.info("SynchronizationEventExecutor shutdown for \"{}\"", mapping.getName());
    }

    Future<?> submit(SynchronizationEvent queuedEvent) {
        return submit(() -> {
            final Thread currentThread = Thread.currentThread();
            final String oldName = currentThread.getName();
            // The context is pushed so the handler and the failure path, through
            // ObjectSetContext.get, see this event's context; finally clears it because the pool
            // thread is reused.
            ObjectSetContext.push(queuedEvent.getContext());
            currentThread.setName("Processing-" + queuedEvent.getId());
            try {
                boolean processed = false;
                // The attempt sits inside the condition after the terminating check, so if
                // terminating is already set, no attempt is made and processed stays false.
                // Example: two failures and then a success run as attempt, sleep, attempt, sleep,
                // attempt, then discard.
                while (!terminating && !(processed = syncWithRetries(queuedEvent))) {
                    Thread.sleep(mapping.getQueuedSyncRetryDelay());
                }
                // A failure that the failure handler accepted also counts as processed and is
                // discarded; an unprocessed event is released on termination so that a later poll
                // can acquire it again.
                if (processed) {
                    synchronizationQueue.discard(queuedEvent).getOrThrow();
                } else if (terminating) {
                    synchronizationQueue.release(queuedEvent).getOrThrow();
                }
            } catch (InterruptedException ie) {
                logger.error("Interrupted processing event {}.", queuedEvent.getId(), ie);
                Thread.currentThread().interrupt();
            } catch (ResourceException e) {
                logger.error("Exception caught discarding SynchronizationEvent {}.",
                        queuedEvent.toJsonValue().toString(), e);
            } finally {
                currentThread.setName(oldName);
                ObjectSetContext.clear();
            }
        });
    }

    /**
     * Returns true when the handler accepts the failure, which ends the retry loop; a
     * SyncHandlerException returns false, and the caller sleeps and retries the whole sync. The
     * failed metric is recorded on every failed attempt, including attempts that are later
     * retried.
     */
    private boolean handleSynchronizationFailure(SynchronizationEvent queuedEvent, SynchronizationException cause) {
        try {
            SyncFailure syncFailure = new SyncFailure(queuedEvent.getId(), queuedEvent.getResourceId(),
                    mapping.getSourceObjectSet(), mapping.getTargetObjectSet(), safeJsonValueAsString(queuedEvent));

            metricsCollector.record(getEventName(queuedEvent, "failed"));

            failureHandler.invoke(ObjectSetContext.get(), syncFailure, cause);
            return true;
        } catch (SyncHandlerException e) {
            return false;
        }
    }

    @VisibleForTesting
    boolean syncWithRetries(SynchronizationEvent queuedEvent) {
        try {
            metricsCollector.time(getEventName(queuedEvent, "execution"),
                    () -> handleSyncEvent.handleSynchronizationEvent(queuedEvent));
            return true;
        } catch (SynchronizationException e) {
            return handleSynchronizationFailure(queuedEvent, e);
        }
    }

    /**
     * Falls back to the JsonValue's own string form when Jackson serialization fails, so building
     * the failure record does not throw.
     */
    private static String safeJsonValueAsString(SynchronizationEvent queuedEvent) {
        try {
            return JsonUtil.writeValueAsString(queuedEvent.toJsonValue());
        } catch (JsonProcessingException ex) {
            return queuedEvent.toJsonValue().toString();
        }
    }

    /**
     * For mapping m1, action CREATE and discriminator failed, the name has the parts sync.queue,
     * m1, CREATE, failed, with the tags mapping-name=m1 and action=CREATE.
     */
    static Name getEventName(SynchronizationEvent event, String discriminator) {
        return Name.name(
                Tags.of("mapping-name", event.getMapping())
                        .and("action", event.getSyncAction().name()),
                SynchronizationQueueConsumer.SYNC_QUEUE_EVENT_NAME, event.getMapping(),
                event.getSyncAction().name(), discriminator);
    }
}
