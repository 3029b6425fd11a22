package org.braledex.openidm.scheduler;

import java.util.Properties;

import org.braledex.json.JsonValue;
import org.quartz.simpl.SimpleThreadPool;
import org.quartz.simpl.ThreadContextClassLoadHelper;

/**
 * The persisted scheduler's settings ({@code conf/scheduler.json}) as Quartz properties: its jobs are kept by the
 * {@link RepoJobStore}; {@code threadPool.threadCount} threads run them, on this node only when
 * {@code scheduler.executePersistentSchedules} is true (the default).
 */
public class SchedulerConfig {

    private final String schedulerName;
    private final String instanceId;
    private final int threadCount;
    private final boolean executePersistentSchedules;

    /**
     * Reads the settings.
     *
     * @param config the scheduler configuration
     * @param schedulerName the Quartz scheduler's name
     * @param instanceId this node's id
     */
    public SchedulerConfig(JsonValue config, String schedulerName, String instanceId) {
        this.schedulerName = schedulerName;
        this.instanceId = instanceId;
        // With nothing set there are 10 threads, and this node runs persisted schedules.
        this.threadCount = config.get("threadPool").get("threadCount").defaultTo(10).asInteger();
        this.executePersistentSchedules =
                config.get("scheduler").get("executePersistentSchedules").defaultTo(true).asBoolean();
    }

    /**
     * The Quartz properties. The job store class is loaded through the thread's context class loader, which
     * must be the program's.
     */
    public Properties toProps() {
        final Properties props = quartzProperties(schedulerName, instanceId, threadCount);
        // Quartz instantiates the store from this name by reflection, through the class load
        // helper set below.
        props.setProperty("org.quartz.jobStore.class", RepoJobStore.class.getName());
        props.setProperty("org.quartz.scheduler.classLoadHelper.class", ThreadContextClassLoadHelper.class.getName());
        return props;
    }

    public boolean executePersistentSchedulesEnabled() {
        return executePersistentSchedules;
    }

    /** The properties of a Quartz scheduler of this name and node, with its thread pool. */
    static Properties quartzProperties(String schedulerName, String instanceId, int threadCount) {
        final Properties props = new Properties();
        props.setProperty("org.quartz.scheduler.instanceName", schedulerName);
        // Without an id the property is left out, and Quartz falls back to its own default.
        if (instanceId != null) {
            props.setProperty("org.quartz.scheduler.instanceId", instanceId);
        }
        // Keeps Quartz from checking for updates over the network at startup.
        props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        props.setProperty("org.quartz.threadPool.class", SimpleThreadPool.class.getName());
        props.setProperty("org.quartz.threadPool.threadCount", String.valueOf(threadCount));
        return props;
    }
}
