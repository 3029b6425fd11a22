package org.braledex.openidm.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.braledex.json.JsonValue;
import org.braledex.openidm.cluster.ClusterManagementService;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.services.context.Context;
import org.osgi.service.component.ComponentException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The scheduler of the schedules that are not persisted: a started Quartz scheduler whose jobs live in memory
 * only, and end with the server.
 */
@Component(name = MemoryScheduler.NAME, service = Scheduler.class)
public class MemoryScheduler extends SchedulerProxy {

    static final String NAME = "org.braledex.openidm.scheduler.memory";
    private static final String SCHEDULER_NAME = "memory";

    private final String instanceId;

    /**
     * Creates and starts the in-memory scheduler.
     *
     * @param clusterManager gives this node's id
     * @param metricsCollector times the scheduler's calls
     * @throws SchedulerException if the scheduler cannot be created
     */
    @Activate
    public MemoryScheduler(@Reference ClusterManagementService clusterManager,
            @Reference MetricsCollector metricsCollector) throws SchedulerException {
        // The supplier builds and starts the Quartz scheduler. Jobs are kept only in this instance
        // and are gone after shutdown.
        super(() -> newScheduler(clusterManager.getInstanceId()), metricsCollector);
        // The node id is kept for the trigger descriptions built below.
        this.instanceId = clusterManager.getInstanceId();
    }

    private static org.quartz.Scheduler newScheduler(String instanceId) {
        try {
            final org.quartz.Scheduler scheduler = new StdSchedulerFactory(SchedulerConfig.quartzProperties(
                    SCHEDULER_NAME + "_" + System.currentTimeMillis(), instanceId, 5)).getScheduler();
            scheduler.start();
            return scheduler;
        } catch (SchedulerException e) {
            // The exception is unchecked because the supplier cannot throw SchedulerException.
            throw new ComponentException("Failed to initialize the in-memory scheduler: " + e.getMessage(), e);
        }
    }

    @Deactivate
    void deactivate() throws SchedulerException {
        shutdown();
    }

    /** The job's triggers as they are now, in the version 2.0 form a repository trigger has. */
    @Override
    public JsonValue getJobTriggers(Context context, JobKey jobKey, TriggerConverter converter)
            throws SchedulerException {
        final List<Object> triggers = new ArrayList<>();
        for (Trigger trigger : getScheduler().getTriggersOfJob(jobKey)) {
            // Triggers are described from live Quartz state in the repository form, so one
            // converter serves both schedulers.
            final JsonValue description = RepoJobStore.describe(trigger,
                    getScheduler().getTriggerState(trigger.getKey()), instanceId);
            // The _id is the trigger key's string form, group.name.
            triggers.add(converter.apply(description.put("_id", trigger.getKey().toString())).getObject());
        }
        return JsonValue.json(triggers);
    }

    @Override
    String getMetricsName() {
        // The name is fixed, without the timestamp suffix, so metrics keep one name across
        // rebuilds.
        return SCHEDULER_NAME;
    }
}
