package org.braledex.openidm.scheduler;

import org.braledex.json.JsonValue;

/**
 * A schedule as a job keeps it: the JSON a caller or a {@code conf/schedule-<name>.json} gave, copied so that
 * the answers built from it never change the job's own data.
 */
public class ScheduleConfig {

    /** A schedule that fires by a Quartz cron expression. */
    static final String TYPE_CRON = "cron";
    /** A schedule that fires at its start time, then repeats at an interval. */
    static final String TYPE_SIMPLE = "simple";

    private final JsonValue config;

    /**
     * Reads a schedule.
     *
     * @param config its JSON
     */
    public ScheduleConfig(JsonValue config) {
        this.config = config.copy();
    }

    public JsonValue getConfig() {
        // This is the held copy itself, so changing it changes what the getters return.
        return config;
    }

    /** The name of the {@code conf/schedule-<name>.json} the schedule comes from; null for others. */
    public String getConfigAlias() {
        return config.get("configAlias").asString();
    }

    public boolean isEnabled() {
        // An absent enabled means enabled. Absent persisted and concurrentExecution mean false.
        return config.get("enabled").defaultTo(true).asBoolean();
    }

    public boolean isPersisted() {
        return config.get("persisted").defaultTo(false).asBoolean();
    }

    public boolean isConcurrentExecution() {
        return config.get("concurrentExecution").defaultTo(false).asBoolean();
    }

    public String getType() {
        // A schedule without a type is a cron schedule.
        return config.get("type").defaultTo(TYPE_CRON).asString();
    }

    /** The cron expression of a cron schedule. */
    public String getSchedule() {
        return config.get("schedule").asString();
    }

    public int getRepeatCount() {
        return config.get("repeatCount").defaultTo(0).asInteger();
    }

    /** The milliseconds between the runs of a simple schedule. */
    public long getRepeatInterval() {
        return config.get("repeatInterval").defaultTo(0L).asLong();
    }

    public String getStartTime() {
        return config.get("startTime").asString();
    }

    public String getEndTime() {
        return config.get("endTime").asString();
    }

    public String getInvokeService() {
        return config.get("invokeService").asString();
    }

    public JsonValue getInvokeContext() {
        return config.get("invokeContext");
    }
}
