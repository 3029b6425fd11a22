/*
 * Supplies the thread pool that notification work runs on, built from a required configuration and
 * rebuilt whenever that configuration changes. Activation and each modification read the config
 * through init. When 'enabled' is false or absent, no pool exists and execute discards every task.
 * Otherwise a ThreadPoolExecutor is sized from the 'threadPool' section, with defaults for absent
 * keys. The pool and the flag are volatile because configuration callbacks and submitting threads
 * run on different threads.
 */
package org.braledex.openidm.notification;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.braledex.json.JsonValue;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component which provides configurable executor for notification thread pool
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM Notification Service")
@Component(name = NotificationExecutor.NAME,
        configurationPolicy = ConfigurationPolicy.REQUIRE,
        configurationPid = NotificationExecutor.CONFIG_PID)
public class NotificationExecutor implements Executor {

    static final String NAME = "org.braledex.openidm.notificationExecutor";
    static final String CONFIG_PID = "org.braledex.openidm.notificationFactory";

    private static final String THREAD_POOL = "threadPool";
    private static final String CORE_THREAD_COUNT = "steadyPoolThreads";
    private static final String MAX_THREAD_COUNT = "maxPoolThreads";
    private static final String KEEP_ALIVE = "threadKeepAlive";
    private static final String MAX_QUEUE_SIZE = "maxQueueSize";

    private static final int DEFAULT_CORE_THREAD_COUNT = 2;
    private static final int DEFAULT_MAX_THREAD_COUNT = 10;
    private static final int DEFAULT_KEEP_ALIVE = 60; // seconds
    private static final int DEFAULT_MAX_QUEUE_SIZE = 20000; // tasks

    /*
     * Instantiate logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(NotificationExecutor.class);

    private final EnhancedConfig enhancedConfig;

    /**
     * Null whenever notifications are disabled; a reconfiguration replaces the whole pool rather
     * than resizing it.
     */
    private volatile ExecutorService executor;
    private volatile boolean enabled;

    /**
     * Constructor.
     *
     * @param enhancedConfig The EnhancedConfig instance
     * @param context The component context
     */
    @Activate
    public NotificationExecutor(@Reference EnhancedConfig enhancedConfig, ComponentContext context) {
        this.enhancedConfig = enhancedConfig;
        init(context);
    }

    @Modified
    void modified(ComponentContext context) {
        // shutdown lets tasks already queued on the old pool finish but does not wait for them, so
        // the old and new pools can briefly run side by side.
        deactivate();
        init(context);
    }

    @Deactivate
    void deactivate() {
        if (executor != null) {
            executor.shutdown();
        }
    }

    private void init(ComponentContext context) {
        JsonValue config = enhancedConfig.getConfigurationAsJson(context);
        enabled = config.get("enabled").defaultTo(false).asBoolean();
        if (!enabled) {
            logger.info("Notification filters are disabled");
            executor = null;
            return;
        }

        JsonValue threadPoolConfig = config.get(THREAD_POOL);
        // With a bounded LinkedBlockingQueue, threads beyond the core count start only once the
        // queue is full. With the defaults, 2 threads run, up to 20000 tasks wait, then up to 8
        // more threads are added, and any further task goes to the handler, which logs a warning
        // and drops it instead of throwing. The constructor throws IllegalArgumentException if the
        // core count is negative or exceeds the maximum, the maximum is not positive, or
        // keep-alive is negative. The queue also rejects a size that is not positive.
        executor = new ThreadPoolExecutor(
                threadPoolConfig.get(CORE_THREAD_COUNT).defaultTo(DEFAULT_CORE_THREAD_COUNT).asInteger(),
                threadPoolConfig.get(MAX_THREAD_COUNT).defaultTo(DEFAULT_MAX_THREAD_COUNT).asInteger(),
                threadPoolConfig.get(KEEP_ALIVE).defaultTo(DEFAULT_KEEP_ALIVE).asInteger(),
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(threadPoolConfig.get(MAX_QUEUE_SIZE)
                        .defaultTo(DEFAULT_MAX_QUEUE_SIZE)
                        .asInteger()),
                (r, executor) -> logger.warn("Unable to process notification: queue full")
        );
    }

    @Override
    public void execute(Runnable command) {
        // Reading the volatile field once means the null check and the submission use the same
        // pool even if a reconfiguration swaps it in between.
        final ExecutorService current = executor;
        if (enabled && current != null) {
            current.execute(command);
        }
    }
}
