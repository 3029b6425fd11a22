/*
 * Polls the synchronization queue for one mapping at a fixed delay and hands each acquired event
 * to its own SynchronizationEventExecutor. The constructor creates that executor through its
 * component factory, gives it a reference filter for this mapping and a bounded queue size, and
 * then schedules the polling. The queue returns polled events through handleResource, which
 * acquires each event and submits it, or releases it back to the repository when the executor is
 * full. shutdown stops polling before it disposes the executor, so no new work arrives while the
 * executor finishes.
 */
package org.braledex.openidm.sync.impl.queue;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.PreconditionFailedException;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.sync.ObjectMapping;
import org.braledex.openidm.sync.ObjectMappingConfig;
import org.braledex.openidm.sync.SynchronizationEvent;
import org.braledex.openidm.sync.SynchronizationQueue;
import org.braledex.services.context.RootContext;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = SynchronizationQueueConsumer.NAME, service = SynchronizationQueueConsumer.class, factory = SynchronizationQueueConsumer.NAME)
public class SynchronizationQueueConsumer implements QueryResourceHandler {
    private static final Logger logger = LoggerFactory.getLogger(SynchronizationQueueConsumer.class);

    /** Service name of this component. */
    static final String NAME = "org.braledex.openidm.sync.queue.consumer";
    private static final String EVENT_EXECUTOR_COMPONENT_FACTORY_FILTER =
            "(component.factory=" + SynchronizationEventExecutor.NAME + ")";
    static final String MAPPING_REFERENCE_NAME = "mappingRef";
    static final String SYNC_QUEUE_EVENT_NAME = "sync.queue";
    private static final String PAGE_SIZE_NAME = "pageSize";
    private static final String POLLING_INTERVAL_NAME = "pollingInterval";
    private static final String MAX_QUEUE_SIZE_NAME = "maxQueueSize";
    private static final String EVENT_POLL_THREAD_NAME_FORMAT = "EventPollExecutor-%d";
    private static final int DEFAULT_POLLING_INTERVAL = 1000;
    private static final int DEFAULT_PAGE_SIZE = 100;
    private static final int DEFAULT_MAX_QUEUE_SIZE = 20000;
    private final ThreadFactory eventPollThreadFactory = new ThreadFactoryBuilder()
            .setNameFormat(EVENT_POLL_THREAD_NAME_FORMAT)
            .build();
    private final SynchronizationQueue synchronizationQueue;
    private final MetricsCollector metricsCollector;
    private final ComponentInstance<SynchronizationEventExecutor> executorComponentInstance;
    @VisibleForTesting
    final SynchronizationEventExecutor executor;
    private final ScheduledExecutorService feeder;
    private final String mappingName;
    /**
     * True when the mapping does not use live reads; it is passed unchanged to every poll.
     */
    private final boolean includeSortKeys;

    @Activate
    public SynchronizationQueueConsumer(@Reference(target = EVENT_EXECUTOR_COMPONENT_FACTORY_FILTER)
            ComponentFactory<SynchronizationEventExecutor> synchronizationEventExecutorComponentFactory,
                                         @Reference SynchronizationQueue synchronizationQueue,
                                         @Reference(name = MAPPING_REFERENCE_NAME) ObjectMapping mapping,
                                         @Reference MetricsCollector metricsCollector,
                                         BundleContext bundleContext) {
        this.synchronizationQueue = synchronizationQueue;
        this.metricsCollector = metricsCollector;
        this.mappingName = mapping.getName();
        this.includeSortKeys = !mapping.isQueuedSyncLiveReads();
        final JsonValue queuedSyncConfig = mapping.getQueuedSyncConfiguration();
        logger.debug("Initializing queue consumer for {}", mappingName);
        int pageSize = queuedSyncConfig.get(PAGE_SIZE_NAME).defaultTo(DEFAULT_PAGE_SIZE).asInteger();
        Dictionary<String, Object> props = new Hashtable<>();
        // This narrows the executor's mappingRef reference to this mapping, and queueSize becomes
        // its work-queue capacity, taken from maxQueueSize with a default of 20000.
        props.put(MAPPING_REFERENCE_NAME + ".target", ObjectMappingConfig.mappingTargetFilter(mappingName));
        props.put("queueSize", queuedSyncConfig.get(MAX_QUEUE_SIZE_NAME).defaultTo(DEFAULT_MAX_QUEUE_SIZE).asInteger());
        executorComponentInstance = synchronizationEventExecutorComponentFactory.newInstance(props);
        executor = executorComponentInstance.getInstance();
        feeder = Executors.newSingleThreadScheduledExecutor(eventPollThreadFactory);
        // With a fixed delay, the next poll starts pollingInterval ms after the previous one
        // finishes, so polls never overlap; with the defaults, the first poll runs after 1000 ms
        // and later ones run 1000 ms after each poll of up to 100 events.
        feeder.scheduleWithFixedDelay(() -> {
            // While the mapping's routes are unavailable, this tick does nothing and the events
            // stay in the repository.
            if (!mapping.areRoutesAvailable()) {
                return;
            }

            try {
                // Passes this object as the result handler, so polled events arrive in
                // handleResource; getOrThrow blocks the polling thread until the poll's promise
                // completes.
                synchronizationQueue.poll(new RootContext(SynchronizationQueueConsumer.class.getName()), mappingName,
                        this, pageSize, includeSortKeys).getOrThrow();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                logger.debug("SynchronizationQueueConsumer polling thread interrupted for mapping {}", mappingName);
            } catch (ResourceException ex) {
                logger.warn("SynchronizationQueueConsumer polling thread failure for mapping {}: {}", mappingName,
                        ex.getMessage());
            }
        }, queuedSyncConfig.get(POLLING_INTERVAL_NAME).defaultTo(DEFAULT_POLLING_INTERVAL).asInteger(),
                queuedSyncConfig.get(POLLING_INTERVAL_NAME).defaultTo(DEFAULT_POLLING_INTERVAL).asInteger(),
                TimeUnit.MILLISECONDS);
        logger.info("SynchronizationQueueConsumer started for \"{}\"", mappingName);
    }

    @Deactivate
    void shutdown() {
        // Polling stops first, interrupting a poll in progress, so no event is submitted to an
        // executor that is being disposed; disposing the instance deactivates the executor, which
        // then stops its retries.
        feeder.shutdownNow();
        executorComponentInstance.dispose();
        logger.info("SynchronizationQueueConsumer shutdown for \"{}\"", mappingName);
    }

    @Override
    public boolean handleResource(ResourceResponse resource) {
        SynchronizationEvent syncEvent = SynchronizationEvent.newSynchronizationEvent(resource);
        try {
            // The event is submitted only after acquire succeeds; from then on the executor either
            // discards it or releases it, or submitOrRelease releases it.
            return synchronizationQueue.acquire(syncEvent)
                    .thenAsync(this::submitOrRelease)
                    .getOrThrow();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            logger.trace("Queue consumer interrupted during event handling.", ex);
            return false;
        } catch (PreconditionFailedException | NotFoundException e) {
            metricsCollector.record(SynchronizationEventExecutor.getEventName(syncEvent, "precondition-failed"));
            logger.trace("MVCC violation while processing event \"{}\"", resource.getId(), e);
            return true;
        } catch (ResourceException ex) {
            logger.warn("Unexpected failure while processing event \"{}\"", resource.getId(), ex);
            return true;
        } catch (Exception e) {
            logger.error("Exception caught marshalling a SynchronizationEvent from the repo. The repo state: {}",
                    resource.getContent(), e);
            return true;
        }
    }

    /**
     * A full executor queue makes submit throw, so the event is released back to the repository
     * and the promise resolves to false. Example: with maxQueueSize 20000, once 20000 tasks are
     * waiting behind the running one, the next event is rejected and released.
     */
    private Promise<Boolean, ResourceException> submitOrRelease(SynchronizationEvent acquiredEvent) {
        try {
            executor.submit(acquiredEvent);
            return Promises.newResultPromise(true);
        } catch (RejectedExecutionException e) {
            metricsCollector.record(SynchronizationEventExecutor.getEventName(acquiredEvent, "rejected-executions"));
            return synchronizationQueue.release(acquiredEvent)
                    .then(this::failedInsufficientThreads);
        }
    }

    /**
     * Turns a completed release into the false result that handleResource returns for a rejected
     * event.
     */
    private boolean failedInsufficientThreads(SynchronizationEvent acquiredEvent) {
        logger.debug("Sync event poll frequency and page size saturating executor queue. "
                + "Event \"{}\" released back to the repo queue for later retry.", acquiredEvent.getId());
        return false;
    }
}
