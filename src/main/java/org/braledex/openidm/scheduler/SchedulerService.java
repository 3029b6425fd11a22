package org.braledex.openidm.scheduler;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.config.enhanced.EnhancedConfig;
import org.braledex.openidm.util.ContextUtil;
import org.osgi.service.component.ComponentConstants;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The schedules of the configuration: one instance per {@code conf/schedule-<name>.json} (factory configuration
 * {@code config/schedule/<name>}), which registers the schedule {@code <name>} through {@code scheduler/job},
 * marked with that name as its {@code configAlias}, and deletes it when its configuration is deleted.
 */
@Component(name = SchedulerService.PID, configurationPolicy = ConfigurationPolicy.REQUIRE, service = {})
public class SchedulerService {

    static final String PID = "org.braledex.openidm.schedule";
    /** The route of the triggers. */
    public static final String SCHEDULER_TRIGGER_RESOURCE_PATH = "scheduler/trigger";

    private static final Logger logger = LoggerFactory.getLogger(SchedulerService.class);

    private final CollectionResourceProvider jobProvider;
    private final String name;

    /**
     * Registers the configured schedule.
     *
     * @param enhancedConfig reads the configuration
     * @param jobProvider the schedules
     * @param context the component context
     */
    @Activate
    public SchedulerService(@Reference EnhancedConfig enhancedConfig,
            @Reference(target = "(component.name=" + JobProviderV2.NAME + ")") CollectionResourceProvider jobProvider,
            ComponentContext context) {
        this.jobProvider = jobProvider;
        // The factory PID is the <name> of config/schedule/<name>, so it is also the schedule's id
        // under scheduler/job and the id deleted on deactivation.
        this.name = enhancedConfig.getConfigurationFactoryPid(context);
        // configAlias is set to the schedule's name before the update, so the stored schedule
        // carries the name of the configuration it came from.
        final JsonValue schedule = enhancedConfig.getConfigurationAsJson(context).put("configAlias", name);
        try {
            // This blocks until the provider answers. A failure becomes a ComponentException, so
            // the component does not activate with an unregistered schedule.
            jobProvider.updateInstance(ContextUtil.createInternalContext(), name,
                    Requests.newUpdateRequest("scheduler/job/" + name, schedule)).getOrThrowIfInterrupted();
            logger.info("Registered schedule {}", name);
        } catch (ResourceException e) {
            throw new ComponentException("Could not register schedule " + name + ": " + e.getMessage(), e);
        }
    }

    @Deactivate
    void deactivate(int reason) {
        // Only a deleted configuration deletes the schedule. A stop for any other reason, such as
        // a stopped bundle or a lost reference, leaves the stored schedule in place.
        if (reason == ComponentConstants.DEACTIVATION_REASON_CONFIGURATION_DELETED) {
            try {
                jobProvider.deleteInstance(ContextUtil.createInternalContext(), name,
                        Requests.newDeleteRequest("scheduler/job", name)).getOrThrowIfInterrupted();
            } catch (ResourceException e) {
                // A failed delete is only logged, so deactivation still completes.
                logger.warn("Could not delete schedule {}", name, e);
            }
        }
    }
}
