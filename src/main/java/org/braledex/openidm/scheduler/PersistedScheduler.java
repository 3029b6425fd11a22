package org.braledex.openidm.scheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.cluster.ClusterManagementService;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.router.api.RouteService;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.query.QueryFilter;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.SchedulerMetaData;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extension of SchedulerProxy that interacts with an actual persistent Quartz
 * Scheduler service.
 */
@Component(name = PersistedScheduler.NAME,
        configurationPid = PersistedScheduler.PID,
        service = { Scheduler.class },
        reference = {
            @Reference(name = "ref_SchedulerService_PolicyService",
                    service = RouteService.class,
                    target = "(openidm.router.prefix=policy/*)"),
            @Reference(name = "ref_SchedulerService_RepoService",
                    service = RouteService.class,
                    target = "(openidm.router.prefix=repo/*)"),
            @Reference(name = "ref_SchedulerService_RepoService_ConfigService",
                    service = RouteService.class,
                    target = "(openidm.router.prefix=config/*)"),
            @Reference(name = "ref_SchedulerService_ConnectionFactory",
                    service = ConnectionFactory.class,
                    target = "(component.name=org.braledex.openidm.router.internal)")
        }
)
public class PersistedScheduler extends SchedulerProxy {

    static final String NAME = "org.braledex.openidm.scheduler.persisted";
    static final String PID = "org.braledex.openidm.scheduler";

    private static final Logger logger = LoggerFactory.getLogger(PersistedScheduler.class);
    private static final String SCHEDULER_NAME = "persisted";
    private static final ResourcePath CONFIG_PATH = ResourcePath.resourcePath("config/schedule");

    private final CollectionResourceProvider triggerProvider;

    /**
     * Instantiates a new {@link PersistedScheduler}.
     *
     * @param enhancedConfig the persistent scheduler service configuration
     * @param compContext The OSGi component context, used to obtain the configuration
     * @throws SchedulerException when initialization fails
     * @param clusterManager Used to obtain instance id for the scheduler configuration
     * @param metricsCollector Used to set metrics collection on schedulers when enabled
     * @param triggerProvider Used to obtain the trigger configuration
     * @param connectionFactory used to obtain connections to the repository
     */
    @Activate
    public PersistedScheduler(@Reference EnhancedConfig enhancedConfig,
                              @Reference ClusterManagementService clusterManager,
                              @Reference MetricsCollector metricsCollector,
                              @Reference(target = "(component.name=org.braledex.openidm.scheduler.trigger_2.0)")
                                          CollectionResourceProvider triggerProvider,
                              @Reference(target = "(component.name=org.braledex.openidm.router.internal)")
                                          ConnectionFactory connectionFactory,
                              ComponentContext compContext) throws SchedulerException {
        // The supplier reads the component configuration and the cluster instance id each time it
        // runs.
        super(() -> newScheduler(enhancedConfig.getConfigurationAsJson(compContext), clusterManager), metricsCollector);
        this.triggerProvider = triggerProvider;
        // Runs last, after the scheduler and triggerProvider are set, because the cleanup reads
        // schedules and deletes jobs through this instance.
        deleteJobsWithMissingConfig(connectionFactory);
    }

    // This method is visible for testing

    /**
     * This method checks all the persisted jobs to make sure they have a matching schedule.
     * If a job does not have a matching schedule then the job is deleted.
     *
     * @param connectionFactory Used to make the request for schedule details from the repository
     */
    @VisibleForTesting
    void deleteJobsWithMissingConfig(ConnectionFactory connectionFactory) {

        Set<JobKey> jobKeys;
        try {
            // If the job list cannot be read, cleanup is skipped entirely and activation still
            // succeeds.
            jobKeys = getJobKeys();
        } catch (SchedulerException e) {
            logger.error("Failed to get list of persisted schedules.", e);
            return;
        }

        // There is no caller request during activation, so reads use an internal client context on
        // a new root.
        ClientContext context = ClientContext.newInternalClientContext(new RootContext());
        for (JobKey key : jobKeys) {
            try {
                String configAlias = getSchedule(context, key).getConfigAlias();
                // Jobs without a config alias are never deleted by this check.
                if (configAlias != null) {
                    try {
                        // Only a NotFoundException on config/schedule/<alias> deletes the job. Any
                        // other read failure reaches the outer handler, is logged, and the job is
                        // kept.
                        connectionFactory.getConnection().read(context, Requests.newReadRequest(CONFIG_PATH.child(configAlias)));
                    } catch (NotFoundException e) {
                        deleteJobIfPresent(key);
                    }
                }
            } catch (SchedulerException | IOException e) {
                // A failure on one job is logged and the loop moves on to the next key.
                logger.error("Failed to check job {} for missing configuration.", key.getName(), e);
            }
        }
    }

    private static org.quartz.Scheduler newScheduler(JsonValue config, ClusterManagementService clusterManager) {
        try {
            // The timestamp suffix, e.g. "persisted_1712345678901", gives each build a new name.
            // StdSchedulerFactory would otherwise hand back an already-registered scheduler with
            // the same name.
            final SchedulerConfig schedulerConfig = new SchedulerConfig(config, newSchedulerName(), clusterManager.getInstanceId());
            // Quartz loads the job store named in the properties through the context class loader: the
            // program's, so that the store is the program's own class.
            final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(PersistedScheduler.class.getClassLoader());
            final org.quartz.Scheduler persistedScheduler;
            try {
                persistedScheduler = new StdSchedulerFactory(schedulerConfig.toProps()).getScheduler();
            } finally {
                Thread.currentThread().setContextClassLoader(contextClassLoader);
            }

            // With execution disabled, the scheduler is still created and returned so jobs can be
            // stored and managed, but this node never fires them.
            if (schedulerConfig.executePersistentSchedulesEnabled()) {
                logger.info("Starting Persistent Scheduler");
                persistedScheduler.start();
            } else {
                logger.info("Persistent Schedules will not be executed on this node");
            }

            return persistedScheduler;
        } catch (SchedulerException ex) {
            // Wrapped as an unchecked ComponentException because the supplier cannot throw
            // SchedulerException.
            throw new ComponentException("Failed to initialize PersistentScheduler: " + ex.getMessage(), ex);
        }
    }

    private static String newSchedulerName() {
        return SCHEDULER_NAME + "_" + System.currentTimeMillis();
    }

    /**
     * Reinitialize the scheduler service on configuration modified
     * method (meaning the config has been updated).
     */
    @Modified
    void modified() {
        try {
            // The running scheduler is shut down before a new one is initialized from the updated
            // configuration.
            shutdown();
            SchedulerMetaData schedulerMetaData = initialize();
            logger.info("Re-initialized Persistent Scheduler: {}", schedulerMetaData.getSchedulerName());
        } catch (SchedulerException ex) {
            throw new ComponentException("Failed to re-initialize PersistentScheduler: " + ex.getMessage(), ex);
        }
    }

    @Deactivate
    void deactivate() {
        try {
            shutdown();
        } catch (SchedulerException ex) {
            throw new ComponentException("Failed to shutdown PersistentScheduler: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns a list of all the triggers for the job specified by {@code jobKey}.
     *
     * @param context the request context.
     * @param jobKey the job to request triggers for.
     * @param converter the converter used to convert trigger
     * @return the requested job triggers as a JSON Value, or an empty JSON Object.
     * @throws SchedulerException If the scheduler encounters an error
     */
    @Override
    public JsonValue getJobTriggers(Context context, JobKey jobKey, TriggerConverter converter)
            throws SchedulerException {
        List<JsonValue> triggers = new ArrayList<>();
        try {
            // Triggers are found by the job key's string form. getOrThrow blocks until the query
            // completes, so the list is complete before it is returned.
            triggerProvider.queryCollection(
                    context, Requests.newQueryRequest(SchedulerService.SCHEDULER_TRIGGER_RESOURCE_PATH)
                            .setQueryFilter(QueryFilter.equalTo(JobProviderV1.JOB_KEY_PTR, jobKey.toString())),
                    response -> triggers.add(converter.apply(response.getContent()))).getOrThrow();
            return JsonValue.json(triggers);
        } catch (ResourceException e) {
            // On a query failure, callers get an empty JSON object, not an empty list, and only an
            // info-level log entry.
            logger.info("Failed to query triggers for Job: {}", jobKey, e);
            return JsonValue.json(JsonValue.object());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so callers up the stack can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new SchedulerException("Interrupted while querying Triggers for Job: " + jobKey, e);
        }
    }

    @Override
    String getMetricsName() {
        // Fixed name without the timestamp suffix, so metrics keep one name across scheduler
        // rebuilds.
        return SCHEDULER_NAME;
    }
}
