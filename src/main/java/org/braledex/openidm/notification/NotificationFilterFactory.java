/*
 * Registers one router Filter service for each factory configuration under the notification PID,
 * but only when this component's own configuration has "enabled" set. Activation builds one
 * bounded thread pool that all the filters share, then creates a NotificationFilter for each
 * existing factory configuration. As a ConfigurationListener, it replaces a filter's registration
 * when that configuration is updated and removes it when the configuration is deleted.
 * Registrations are kept by configuration PID, so deactivation can unregister every one of them
 * before the pool shuts down.
 */
package org.braledex.openidm.notification;

import java.io.IOException;
import java.time.Clock;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.script.ScriptException;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.Filter;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.script.ScriptRegistry;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and registers the notification filters based on the configuration.
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM Notification Service")
@Component(name = NotificationFilterFactory.NAME)
public class NotificationFilterFactory implements ConfigurationListener {

    static final String NAME = "org.braledex.openidm.notificationFactory";

    private static final String NOTIFICATION_FILTER_PID = "org.braledex.openidm.notification";
    /**
     * LDAP filter for ConfigurationAdmin.listConfigurations, matching configurations whose factory
     * PID is NOTIFICATION_FILTER_PID.
     */
    private static final String CONFIG_FILTER = "(" + ConfigurationAdmin.SERVICE_FACTORYPID + "=" + NOTIFICATION_FILTER_PID + ")";

    /**
     * Keys read from the "threadPool" object of the component configuration; each missing key
     * falls back to the matching DEFAULT_ constant below.
     */
    private static final String THREAD_POOL = "threadPool";
    private static final String CORE_THREAD_COUNT = "steadyPoolThreads";
    private static final String MAX_THREAD_COUNT = "maxPoolThreads";
    private static final String KEEP_ALIVE = "threadKeepAlive";
    private static final String MAX_QUEUE_SIZE = "maxQueueSize";

    /**
     * With no thread pool settings, the pool keeps 2 threads, grows to at most 10, ends idle extra
     * threads after 60 seconds and queues up to 20000 tasks.
     */
    private static final int DEFAULT_CORE_THREAD_COUNT = 2;
    private static final int DEFAULT_MAX_THREAD_COUNT = 10;
    private static final int DEFAULT_KEEP_ALIVE = 60;
    private static final int DEFAULT_MAX_QUEUE_SIZE = 20000;

    private final static Logger logger = LoggerFactory.getLogger(NotificationFilterFactory.class);

    @Reference(target = "(component.name=org.braledex.openidm.router.internal)")
    private ConnectionFactory connectionFactory;
    @Reference(policy = ReferencePolicy.DYNAMIC)
    private volatile EnhancedConfig enhancedConfig;
    @Reference(policy = ReferencePolicy.DYNAMIC)
    private volatile MetricsCollector metricsCollector;
    @Reference(policy = ReferencePolicy.DYNAMIC)
    private volatile ScriptRegistry scriptRegistry;
    @Reference
    private ConfigurationAdmin configAdmin;

    private JsonValue config;
    private ComponentContext context;
    private ExecutorService executor;

    /**
     * Set on each activation; while it is false, configurationEvent ignores every event.
     */
    private boolean enabled;

    /**
     * Maps a configuration PID to its registered filter, so updates and deletes can find the
     * service to unregister.
     */
    private final Map<String, ServiceRegistration<Filter>> filterRegistrationMap = new ConcurrentHashMap<>();

    @Activate
    void activate(ComponentContext context) {
        this.context = context;
        config = enhancedConfig.getConfigurationAsJson(context);
        // The component is off unless its configuration sets "enabled" to true.
        enabled = config.get("enabled").defaultTo(false).asBoolean();
        if (!enabled) {
            logger.info("Notification filters are disabled");
            return;
        }
        JsonValue threadPoolConfig = config.get(THREAD_POOL);
        // ThreadPoolExecutor starts threads beyond the core count only once the queue is full. So
        // with the defaults, a third thread appears only after 20000 tasks are waiting. When 10
        // threads are busy and the queue is full, the rejection handler only logs a warning, and
        // that notification is dropped.
        executor = new ThreadPoolExecutor(
                threadPoolConfig.get(CORE_THREAD_COUNT).defaultTo(DEFAULT_CORE_THREAD_COUNT).asInteger(),
                threadPoolConfig.get(MAX_THREAD_COUNT).defaultTo(DEFAULT_MAX_THREAD_COUNT).asInteger(),
                threadPoolConfig.get(KEEP_ALIVE).defaultTo(DEFAULT_KEEP_ALIVE).asInteger(),
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(threadPoolConfig.get(MAX_QUEUE_SIZE).defaultTo(DEFAULT_MAX_QUEUE_SIZE).asInteger()),
                (r, executor) -> logger.warn("Unable to process notification: queue full"));
        try {
            // listConfigurations returns null when nothing matches, and Stream.ofNullable turns
            // that into an empty stream. An exception from any configuration ends the loop for the
            // ones after it.
            Stream.ofNullable(configAdmin.listConfigurations(CONFIG_FILTER))
                    .flatMap(Arrays::stream)
                    .forEach(this::createFilterNotification);
        } catch (Exception e) {
            logger.info("Unable to read notification filter config: {}", e.getMessage(), e);
        }
    }

    @Deactivate
    void deactivate(ComponentContext context) {
        // Unregisters every filter and empties the map, so a following activate starts with no
        // registrations.
        filterRegistrationMap.values().forEach(ServiceRegistration::unregister);
        filterRegistrationMap.clear();
        // The executor is null when activate returned early because the component was disabled.
        // shutdown stops new tasks but lets queued ones run.
        if (executor != null) {
            executor.shutdown();
        }

    }

    @Modified
    void modified(ComponentContext context) {
        // A configuration change is applied by tearing everything down and rebuilding from the new
        // configuration.
        deactivate(context);
        activate(context);
    }

    @Override
    public void configurationEvent(ConfigurationEvent event) {
        // Events for any other factory PID are not for this component.
        if (!enabled || !NOTIFICATION_FILTER_PID.equals(event.getFactoryPid())) {
            return;
        }
        String pid = event.getPid();
        switch (event.getType()) {
        case ConfigurationEvent.CM_UPDATED:
            // The old filter is removed before a new one is built. If the updated configuration is
            // disabled or its script fails, the PID is left with no filter.
            Optional.ofNullable(filterRegistrationMap.remove(pid))
                    .ifPresent(ServiceRegistration::unregister);
            try {
                createFilterNotification(configAdmin.getConfiguration(pid));
            } catch (IOException e) {
                logger.info("Unable to read notification filter config: {}", e.getMessage(), e);
            }
            break;
        case ConfigurationEvent.CM_DELETED:
            // a disabled filter config has no registration to remove
            Optional.ofNullable(filterRegistrationMap.remove(pid))
                    .ifPresent(ServiceRegistration::unregister);
            break;
        default:
            break;
        }
    }

    /**
     * Unlike the component's own flag, a filter configuration counts as enabled when "enabled" is
     * absent. Every filter gets the shared executor, which must already exist, so this is only
     * reached after activate has built the pool.
     */
    private void createFilterNotification(Configuration config) {
        String pid = config.getPid();
        JsonValue notificationConfig = enhancedConfig.getConfiguration(config.getProperties(), pid, true);
        if (notificationConfig.get("enabled").defaultTo(true).asBoolean()) {
            // The factory PID stored in the configuration properties names the filter, and that
            // name appears in the service description.
            String filterName = (String) config.getProperties().get("config.factory-pid");
            try {
                NotificationFilter filter = new NotificationFilter(
                        connectionFactory,
                        notificationConfig,
                        metricsCollector,
                        filterName,
                        executor,
                        Clock.systemUTC(),
                        scriptRegistry);
                Dictionary<String, Object> serviceProperties = new Hashtable<>();

                serviceProperties.put(Constants.SERVICE_PID, pid);
                serviceProperties.put(Constants.SERVICE_DESCRIPTION, filterName + " Notification Filter");
                serviceProperties.put(Constants.SERVICE_VENDOR, "BraleDex AS.");
                // The filter's "path" setting becomes the router prefix property of the registered
                // service.
                serviceProperties.put("openidm.router.prefix", notificationConfig.get("path").asString());

                // The version range property is added only when the configuration defines one.
                if (notificationConfig.isDefined("versionRange")) {
                    serviceProperties.put("openidm.router.version.range",
                            notificationConfig.get("versionRange").asString());
                }

                // put replaces any earlier entry for the same PID, so each PID holds at most one
                // tracked registration.
                filterRegistrationMap.put(pid, context.getBundleContext()
                        .registerService(Filter.class, filter, serviceProperties));
            } catch (ScriptException e) {
                // When the script fails, nothing is registered or stored, so later updates or
                // deletes find no entry for this PID.
                logger.error("Unable to create scripted notification filter", e);
            }
        }
    }

}
