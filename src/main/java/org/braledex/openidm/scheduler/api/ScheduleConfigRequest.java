/*
 * Describes, for the API documentation, the fields a client sends to create or update a schedule;
 * it holds no logic.
 */
package org.braledex.openidm.scheduler.api;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * Schedule (API description bean).
 */
@Title("Schedule")
public class ScheduleConfigRequest {

    /**
     * Wrapper types let an omitted setting stay null instead of becoming false or zero.
     */
    @Description("Whether the schedule fires; a disabled schedule is kept without trigger")
    public Boolean enabled;

    @Description("Whether the schedule is kept in the repository (true) or in memory")
    public Boolean persisted;

    @Description("Whether runs of the job may overlap")
    public Boolean concurrentExecution;

    @Description("cron or simple")
    public String type;

    @Description("The Quartz cron expression of a cron schedule")
    public String schedule;

    /**
     * With repeatCount 2 and repeatInterval 60000, a simple schedule runs three times, one minute
     * apart.
     */
    @Description("How many times a simple schedule repeats after its first run, -1 for ever")
    public Integer repeatCount;

    @Description("The milliseconds between the runs of a simple schedule")
    public Long repeatInterval;

    @Description("When the schedule starts, ISO 8601 with offset")
    public String startTime;

    @Description("When the schedule ends, ISO 8601 with offset")
    public String endTime;

    @Description("The @SchedulerInvokeService name of the scheduled service to run")
    public String invokeService;

    @Description("What the scheduled service is given to run")
    public Object invokeContext;
}
