/*
 * Runs one queued-sync consumer component for each mapping whose queue is enabled. A consumer is
 * created only after this node acquires a cluster lock created under the mapping's name, and the
 * number of locks per node is capped at ceil(queued mappings / running nodes). On activation the
 * factory computes that cap and frees anything still recorded against this node id. It then
 * registers for cluster events and acquires locks and consumers up to the cap. A single scheduled
 * thread later rebalances locks and recovers mappings whose lock holder is down or unknown.
 * Cluster shutdown and recovery events reuse the same release-then-acquire path for the failed
 * node, and all these paths share the lock sets, the consumer map and the cap.
 */
package org.braledex.openidm.sync.impl.queue;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.cluster.ClusterEventListener;
import org.braledex.openidm.cluster.ClusterEventType;
import org.braledex.openidm.cluster.ClusterManagementService;
import org.braledex.openidm.cluster.InstanceState;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.braledex.openidm.core.IdentityServer;
import org.braledex.openidm.lock.ClusterSemaphore;
import org.braledex.openidm.lock.LockService;
import org.braledex.openidm.sync.Mappings;
import org.braledex.openidm.sync.ObjectMapping;
import org.braledex.openidm.sync.ObjectMappingConfig;
import org.braledex.openidm.sync.SynchronizationQueue;
import org.braledex.openidm.util.JsonUtil;
import org.braledex.openidm.util.promise.Promises;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentException;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages queue consumer lifecycle, balancing across a cluster, and recovery from orphaned mappings.
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM queued synchronization consumer factory")
@Component(
        name = QueueConsumerFactory.NAME,
        configurationPid = "org.braledex.openidm.sync",
        configurationPolicy = ConfigurationPolicy.OPTIONAL
)
public class QueueConsumerFactory {

    private static final Logger logger = LoggerFactory.getLogger(QueueConsumerFactory.class);

    public static final String NAME = "org.braledex.openidm.sync.queue.consumer.factory";

    /**
     * Selects the component factory that builds `SynchronizationQueueConsumer` instances, so each
     * consumer is created on demand rather than started by itself.
     */
    private static final String QUEUE_CONSUMER_COMPONENT_FACTORY_FILTER =
            "(component.factory=org.braledex.openidm.sync.queue.consumer)";

    private static final String QUEUE_RECOVERY_CONFIG = "queueRecovery";
    private static final String QUEUE_BALANCING_CONFIG = "queueBalancing";

    /**
     * Read once at construction. It is used to free this node's own queue entries and locks at
     * startup and at shutdown.
     */
    private final String nodeId = IdentityServer.getInstance().getProperty("openidm.node.id");
    private final ThreadFactory clusterExecutorFactory = new ThreadFactoryBuilder()
            .setNameFormat("QueueConsumerFactoryClusterExecutor-%d")
            .build();

    private final SynchronizationQueue synchronizationQueue;
    private final ClusterManagementService clusterManager;
    private final LockService lockService;
    private final ComponentFactory<SynchronizationQueueConsumer> synchronizationQueueConsumerComponentFactory;
    private final Mappings mappings;
    /**
     * Keyed by mapping name, which the code also uses as the lock id (`lock.getId()` is looked up
     * here), so a consumer and its lock share one key.
     */
    @VisibleForTesting
    final ConcurrentHashMap<String, ComponentInstance<SynchronizationQueueConsumer>> queueConsumers =
            new ConcurrentHashMap<>();

    @VisibleForTesting
    ScheduledExecutorService clusterExecutor;

    /**
     * Locks held by this node. Its size is compared with `maxLockSize` to enforce the per-node
     * cap.
     */
    @VisibleForTesting
    final Set<ClusterSemaphore> locks = new CopyOnWriteArraySet<>();
    /**
     * Locks whose release failed while dropping consumers. They stay in `locks` too, so they still
     * count toward the cap until a later balancing pass manages to release them.
     */
    @VisibleForTesting
    final Set<ClusterSemaphore> unreleasedLocks = new CopyOnWriteArraySet<>();
    /**
     * Starts at `Long.MAX_VALUE`, meaning no cap until a computation succeeds. When
     * `getMaxLocksToAcquire` yields empty, the previous value is kept.
     */
    private final AtomicLong maxLockSize = new AtomicLong(Long.MAX_VALUE);

    @VisibleForTesting
    final Runnable balanceLocks;
    @VisibleForTesting
    final ClusterEventListener eventListener;

    /**
     * Volatile because it is written by the deactivating thread and read by the executor thread
     * and by cluster event callbacks.
     */
    private volatile boolean shuttingDown = false;

    @Activate
    public QueueConsumerFactory(
            @Reference EnhancedConfig enhancedConfig,
            @Reference(target = QUEUE_CONSUMER_COMPONENT_FACTORY_FILTER)
                    ComponentFactory<SynchronizationQueueConsumer> synchronizationQueueConsumerComponentFactory,
            @Reference SynchronizationQueue synchronizationQueue,
            @Reference Mappings mappings,
            @Reference ClusterManagementService clusterManager,
            @Reference LockService lockService,
            ComponentContext componentContext) {
        this.synchronizationQueueConsumerComponentFactory = synchronizationQueueConsumerComponentFactory;
        this.synchronizationQueue = synchronizationQueue;
        this.mappings = mappings;
        this.clusterManager = clusterManager;
        this.lockService = lockService;

        // Missing `queueRecovery` or `queueBalancing` sections become empty objects, so the config
        // classes fall back to their field defaults.
        final JsonValue queueConfig = enhancedConfig.getConfigurationAsJson(componentContext);
        final QueueRecoveryConfig recoveryConfig =
                JsonUtil.build().convertValue(
                        queueConfig.get(QUEUE_RECOVERY_CONFIG).defaultTo(JsonValue.object()).asMap(),
                        QueueRecoveryConfig.class);
        final QueueBalancingConfig balancingConfig =
                JsonUtil.build().convertValue(
                        queueConfig.get(QUEUE_BALANCING_CONFIG).defaultTo(JsonValue.object()).asMap(),
                        QueueBalancingConfig.class);
        // Retries failed releases first, then recomputes the cap, then drops before acquiring so
        // `locks.size()` already reflects the new cap when `consumerRequired` checks it. Every
        // exception is caught because a task run by `scheduleWithFixedDelay` that throws is never
        // run again.
        balanceLocks = () -> {
            try {
                handleUnreleasedLocks();
                getMaxLocksToAcquire()
                        .ifPresent(maxLocks -> {
                            logger.debug("maxLockSize(fast) = {}", maxLocks);
                            maxLockSize.set(maxLocks);
                            // While shutting down, only the cap is updated; no consumers are
                            // dropped or created.
                            if (!shuttingDown) {
                                dropConsumers();
                                acquireConsumers();
                            }
                        });
            } catch (final Exception e) {
                logger.error("Cluster lock balancing failed.", e);
            }
        };

        // Returns true when the event was handled or needed nothing, and false when recovery
        // failed. `INSTANCE_SHUTDOWN` is acted on even during shutdown, but `RECOVERY_INITIATED`
        // is ignored once shutdown starts.
        eventListener = event -> {
            final String downNode = event.getInstanceId();

            try {
                if ((!shuttingDown && ClusterEventType.RECOVERY_INITIATED == event.getType())
                        || ClusterEventType.INSTANCE_SHUTDOWN == event.getType()) {
                    logger.debug("Attempting to recover shutdown/failed node \"{}\" for queued sync", downNode);
                    getMaxLocksToAcquire().ifPresent(maxLockSize::set);
                    // Acquires consumers only if the failed node's queue entries and locks were
                    // released, and `getOrThrow` blocks the callback until both steps finish.
                    // Unlike the balancing task, no consumers are dropped here.
                    releaseForRecovery(downNode)
                            .thenOnResult(ignored -> acquireConsumers())
                            .getOrThrow();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.warn("Interrupted while recovering failed/shutdown node \"{}\". Will be cleaned up by another.", downNode);
                return false;
            } catch (ResourceException e) {
                logger.warn("Failed to recover failed/shutdown node \"{}\". Will be cleaned up by another.", downNode);
                return false;
            }

            return true;
        };

        // Order matters here. The cap is set first because otherwise `Long.MAX_VALUE` would let
        // this node take every mapping. Entries under this node id are freed before any lock is
        // taken. Any failure is turned into a `ComponentException`, so activation fails.
        try {
            getMaxLocksToAcquire()
                    .ifPresent(maxLocks -> maxLockSize.set(maxLocks));
            releaseForRecovery(nodeId).getOrThrow();
            clusterManager.register(NAME, eventListener);
            acquireConsumers();
            initializeClusterExecutor(recoveryConfig, balancingConfig);
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new ComponentException("Fatal error recovering synchronization queue state for \""
                + nodeId + "\". Queued synchronization service unavailable on this node.", ex);
        } catch (final ResourceException ex) {
            throw new ComponentException("Fatal error recovering synchronization queue state for \""
                + nodeId + "\". Queued synchronization service unavailable on this node.", ex);
        }
    }

    /**
     * Each lock whose release succeeds, or ends as NOT_FOUND or PRECONDITION_FAILED, is removed
     * from both sets. A lock that fails again stays in both for the next pass.
     */
    private void handleUnreleasedLocks() {
        unreleasedLocks.removeIf(lock -> {
            try {
                releaseLock(lock).getOrThrow();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.error("Failed to release lock {}. Interrupted!", lock.getId(), e);
                return false;
            } catch (ResourceException e) {
                logger.error("Failed to release lock {}. No consumer processing!", lock.getId(), e);
                return false;
            }
            locks.remove(lock);
            return true;
        });
    }

    /**
     * Ceiling division spreads queued mappings evenly across running nodes. For example, 5
     * mappings on 2 nodes gives (5+2-1)/2 = 3, and 0 mappings gives 0. It yields empty when the
     * node count is below 1 or cannot be read.
     */
    private Optional<Long> getMaxLocksToAcquire() {
        final long numQueuedMappings = numQueuedMappings();
        logger.debug("Found {} queued mappings", numQueuedMappings);
        final int currentClusterNodes;
        try {
            currentClusterNodes = clusterManager.getRunningNodeCount();
            if (currentClusterNodes < 1) {
                logger.debug("Cluster status returned running node count of 0. Lock balancing aborted");
                return Optional.empty();
            }
            logger.debug("Found {} running cluster nodes available for consumers", currentClusterNodes);
        } catch (ResourceException e) {
            logger.error("Failed to query cluster nodes. Lock balancing aborted.", e);
            return Optional.empty();
        }
        // The cap is worked out here from the mapping count and the running node count, as in the
        // example above.
        return Optional.of((numQueuedMappings + currentClusterNodes - 1) / currentClusterNodes);
    }

    private long numQueuedMappings() {
        return mappings.stream().filter(ObjectMapping::isQueuedSyncEnabled).count();
    }

    /**
     * The stream is sequential, so each mapping runs through the cap check, the lock attempt and
     * consumer creation before the next one. `locks.size()` therefore grows as locks are added and
     * stops acquisition at the cap. A mapping whose lock attempt fails gets no consumer.
     */
    private void acquireConsumers() {
        logger.debug("Attempting to acquire new consumers");
        queueConsumers.putAll(mappings.stream()
                .filter(this::consumerRequired)
                .map(ObjectMapping::getName)
                .filter(this::lockMapping)
                .collect(Collectors.toMap(
                        mappingName -> mappingName,
                        this::newSynchronizationQueueConsumer)));
    }

    /**
     * Drops the consumers on locks above the current amount that we rightly should achieve.
     */
    private void dropConsumers() {
        // The excess over the cap is the number of healthy locks to give up. For example, 5 locks
        // with a cap of 3 gives a drop size of 2. A lock that is invalid or has no live consumer
        // is always released, and a successful release of one also lowers the count.
        final AtomicLong dropSize = new AtomicLong(Math.max(0L, locks.size() - maxLockSize.get()));
        // Iterates in insertion order, because `CopyOnWriteArraySet` keeps elements that way, so
        // the earliest-acquired healthy locks are dropped first.
        locks.removeIf(lock -> {
            if (lockService.isValid(lock) && hasActiveConsumer(lock)) {
                // Checked with `< 1` because releasing invalid locks can push the count below
                // zero.
                if (dropSize.get() < 1) {
                    logger.debug("locks[{}] <= maxLocks[{}]: No consumers to drop.", locks.size(), maxLockSize.get());
                    return false;
                }
                logger.debug("locks[{}] > maxLocks[{}]: Releasing lock for \"{}\"", locks.size(), maxLockSize.get(), lock.getId());
            } else {
                logger.debug("Lock for consumer \"{}\" is invalid; disposing consumer, releasing lock", lock.getId());
            }
            // Disposes any consumer and returns null, which removes the entry. A missing key stays
            // absent, so the release happens whether or not a consumer existed.
            queueConsumers.compute(lock.getId(), (mappingName, synchronizationQueueConsumer) -> {
                Optional.ofNullable(synchronizationQueueConsumer)
                        .ifPresent(ComponentInstance::dispose);
                try {
                    releaseLock(lock).getOrThrow();
                    dropSize.getAndDecrement();
                } catch (ResourceException e) {
                    logger.error("Failed to release lock for {}. No longer processing!", mappingName, e);
                    unreleasedLocks.add(lock);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.error("Interrupted releasing lock for {}. No longer processing!", mappingName, e);
                    unreleasedLocks.add(lock);
                }
                return null; // Remove from map if still present
            });
            // A lock stays in `locks` only when its release failed. `handleUnreleasedLocks`
            // removes it later.
            return !unreleasedLocks.contains(lock);
        });
    }

    /**
     * NOT_FOUND and PRECONDITION_FAILED are logged and turned into a successful result holding the
     * lock, since there is nothing left to release. Any other error fails the promise.
     */
    private Promise<ClusterSemaphore, ResourceException> releaseLock(final ClusterSemaphore lock) {
        return lockService.release(lock)
                .thenCatchAsync(Promises.ignore(ResourceException.NOT_FOUND)
                        .then(() -> logger.info("Failed to release lock {}. Lock no longer exists.", lock.getId()))
                        .thenReturn(() -> lock)
                        .orElseRethrow())
                .thenCatchAsync(Promises.ignore(ResourceException.PRECONDITION_FAILED)
                        .then(() -> logger.info(
                                "Failed to release lock {}. Lock is no longer valid and will be discarded.",
                                lock.getId()))
                        .thenReturn(() -> lock)
                        .orElseRethrow());
    }

    /**
     * @param lock The lock being considered for the check
     * @return whether a synchronization queue consumer with an instance currently holds the lock.
     */
    private boolean hasActiveConsumer(ClusterSemaphore lock) {
        // True only when a map entry exists for the lock id and its component instance is
        // non-null.
        return Optional.ofNullable(lock)
                .map(ClusterSemaphore::getId)
                .map(queueConsumers::get)
                .map(ComponentInstance::getInstance)
                .isPresent();
    }

    /**
     * The `mappingRef.target` property sets the LDAP filter for the consumer's mapping reference,
     * binding the new instance to this one mapping.
     */
    private ComponentInstance<SynchronizationQueueConsumer> newSynchronizationQueueConsumer(String mappingName) {
        final Dictionary<String, Object> props = new Hashtable<>();
        props.put("mappingRef.target", ObjectMappingConfig.mappingTargetFilter(mappingName));
        return synchronizationQueueConsumerComponentFactory.newInstance(props);
    }

    /**
     * Initializes the ScheduledExecutor service for use in all queued sync activities.
     *
     * @param recoveryConfig of cluster recovery
     * @param balanceConfig of cluster lock balancing
     */
    private void initializeClusterExecutor(final QueueRecoveryConfig recoveryConfig,
            final QueueBalancingConfig balanceConfig) {

        // Without clustering, no executor is created, so there is no periodic balancing or
        // recovery.
        if (!clusterManager.isEnabled()) {
            return;
        }

        if (recoveryConfig.isEnabled() || balanceConfig.isEnabled()) {
            // Reuses a live executor, so recovery and balancing share one thread and never run at
            // the same time.
            if (clusterExecutor == null || clusterExecutor.isShutdown()) {
                // Only allocate a single thread per node for recovery and balancing
                clusterExecutor = Executors.newSingleThreadScheduledExecutor(clusterExecutorFactory);
            }

            if (recoveryConfig.isEnabled()) {
                // The first run waits one full interval. The interval is in seconds.
                clusterExecutor.scheduleWithFixedDelay(this::recoverOrphanedMappings,
                        recoveryConfig.getRecoveryInterval(),
                        recoveryConfig.getRecoveryInterval(),
                        TimeUnit.SECONDS);
                logger.debug(
                        "Sequential QueuedSync recovery monitor scheduled to execute at \"{}\" second intervals.",
                        recoveryConfig.getRecoveryInterval());
            }

            if (balanceConfig.isEnabled()) {
                clusterExecutor.scheduleWithFixedDelay(
                        balanceLocks,
                        balanceConfig.getBalanceInterval(),
                        balanceConfig.getBalanceInterval(),
                        TimeUnit.SECONDS
                );
                logger.debug("Lock balancing scheduled to occur every 5 seconds.");
            }
        }
    }

    @Deactivate
    void deactivate() {
        // Set first so a balancing pass or recovery event that is already running stops creating
        // consumers.
        shuttingDown = true;
        deactivateClusterExecutor();
        deactivateConsumers();
        clusterManager.unregister(NAME);
    }

    private void deactivateClusterExecutor() {
        if (clusterExecutor != null) {
            clusterExecutor.shutdown();
        }
    }

    private void deactivateConsumers() {
        // Consumers are disposed before queue entries and locks are released.
        queueConsumers.values().forEach(ComponentInstance::dispose);
        queueConsumers.clear();
        synchronizationQueue.releaseForRecovery(nodeId);
        // `unlockMapping` swallows errors, so one failed release does not stop the others.
        locks.forEach(this::unlockMapping);
        locks.clear();
    }

    /**
     * Example: a queued mapping with no local consumer, a cap of 3 and 3 held locks is skipped.
     * With 2 held locks it is accepted.
     */
    boolean consumerRequired(ObjectMapping mapping) {
        if (mapping.isQueuedSyncEnabled() && !queueConsumers.containsKey(mapping.getName())) {
            if (locks.size() >= maxLockSize.get()) {
                logger.debug("Have enough locks. Skipping {}", mapping.getName());
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean lockMapping(String mappingName) {
        try {
            logger.debug("Attempting to acquire lock for {}", mappingName);
            // Returns what `locks.add` reports. Any acquire failure returns false, so the mapping
            // is left for another node.
            return lockService.acquire(ClusterSemaphore.newClusterSemaphore(mappingName))
                    .then(locks::add)
                    .getOrThrow();
        } catch (ResourceException e) {
            logger.debug("Failed to acquire lock for {}", mappingName);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.debug("Failed to acquire lock for {}", mappingName);
            return false;
        }
    }

    private void unlockMapping(final ClusterSemaphore lock) {
        try {
            releaseLock(lock).getOrThrow();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("Failed to release lock for \"{}\"", lock.getId());
        } catch (ResourceException ex) {
            logger.error("Failed to release lock for \"{}\"", lock.getId());
        }
    }

    /**
     * Identify and recover any mappings with a queue but not consumer on this node. Iterates through all configured
     * mappings on the local node and ensures that there is a consumer for any with an enabled queue. If not, attempt
     * to recover.
     */
    @VisibleForTesting
    void recoverOrphanedMappings() {
        // Checks the lock holder of every enabled mapping that has no local consumer and waits for
        // all checks. If any check fails, the exception skips `acquireConsumers` for this run.
        try {
            org.braledex.util.promise.Promises.when(mappings.stream()
                    .filter(ObjectMapping::isQueuedSyncEnabled)
                    .map(ObjectMapping::getName)
                    .filter(Predicate.not(queueConsumers::containsKey))
                    .map(this::releaseLockForMapping)
                    .collect(Collectors.toList())).getOrThrow();
            acquireConsumers();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warn("Interrupted while recovering orphaned mappings. Will be cleaned up by another.", e);
        } catch (ResourceException e) {
            logger.warn("Failed to recover one or more orphaned mappings. Will be cleaned up by another.", e);
        }
    }

    /**
     * No lock (NOT_FOUND) or an invalid one (PRECONDITION_FAILED) becomes a null result, so the
     * mapping does not fail the combined promise.
     */
    private Promise<Void, ResourceException> releaseLockForMapping(final String lockId) {
        return lockService.retrieve(lockId)
                .thenAsync(this::releaseIfOrphaned)
                .thenCatchAsync(Promises.ignore(ResourceException.NOT_FOUND, ResourceException.PRECONDITION_FAILED)
                        .andRespondWith(() -> (Void) null)
                        .orElseRethrow());
    }

    private Promise<Void, ResourceException> releaseIfOrphaned(final ClusterSemaphore lock) {
        // A lock with no recorded holder node is left untouched.
        if (lock.getNodeId() != null) {
            try {
                // If the holder node reports it is down, or is unknown to the cluster (404),
                // everything that node held is released. Any other lookup error fails the promise.
                if (clusterManager.getInstanceState(lock.getNodeId()).getState() == InstanceState.STATE_DOWN) {
                    return releaseForRecovery(lock.getNodeId());
                }
            } catch (ResourceException ex) {
                if (ex.getCode() == ResourceException.NOT_FOUND) {
                    return releaseForRecovery(lock.getNodeId());
                } else {
                    return ex.asPromise();
                }
            }
        }
        return Promises.newResultPromise(null);
    }

    /**
     * Attempts to release all items locked by the guid passed in.
     *
     * @param nodeId the node to be released
     */
    @VisibleForTesting
    Promise<Void, ResourceException> releaseForRecovery(final String nodeId) {
        // Locks are released only after the queue entries were released successfully. The chained
        // result is discarded, leaving a `Void` promise.
        return synchronizationQueue.releaseForRecovery(nodeId)
                .thenAsync(lockService::releaseForRecovery)
                .then(ignored -> null);
    }

}
