/*
 * Describes a schedule as the version 2 API returns it: the request fields plus its id, its
 * triggers, and its last and next run dates.
 */
package org.braledex.openidm.scheduler.api;

import org.braledex.api.annotations.Description;
import org.braledex.api.annotations.Title;

/**
 * Schedule (API description bean).
 */
@Title("Schedule")
public class ScheduleConfigResourceV2 extends ScheduleConfigRequest {

    @Description("The schedule id")
    public String _id;

    @Description("The schedule's triggers")
    public TriggerResourceV2[] triggers;

    @Description("When the schedule fired last")
    public String previousRunDate;

    @Description("When the schedule fires next")
    public String nextRunDate;
}
