package org.braledex.openidm.scheduler;

import static java.util.Objects.isNull;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Responses.newActionResponse;
import static org.braledex.util.promise.Promises.newExceptionPromise;
import static org.braledex.util.promise.Promises.newResultPromise;

import java.io.IOException;
import java.util.Date;

import org.braledex.api.annotations.Action;
import org.braledex.api.annotations.Actions;
import org.braledex.api.annotations.CollectionProvider;
import org.braledex.api.annotations.Handler;
import org.braledex.api.annotations.Operation;
import org.braledex.api.annotations.Schema;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.osgi.component.propertytypes.RouterVersion;
import org.braledex.openidm.scheduler.api.ScheduleConfigRequest;
import org.braledex.openidm.scheduler.api.ScheduleConfigResourceV2;
import org.braledex.openidm.scheduler.api.SuccessResponse;
import org.braledex.openidm.scheduler.api.ValidateQuartzCronExpressionRequest;
import org.braledex.openidm.scheduler.api.ValidateQuartzCronExpressionResponse;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.quartz.CronExpression;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link JobProviderV2} provides the ability to retrieve details for all scheduled jobs.
 */
@CollectionProvider(details = @Handler(
        id = "schedulerJobService:2",
        title = "Scheduler Job",
        description = "Service providing access to Scheduled Jobs.",
        mvccSupported = false,
        resourceSchema = @Schema(fromType = ScheduleConfigResourceV2.class)))
@Component(name = JobProviderV2.NAME, service = CollectionResourceProvider.class)
@RouterPrefix("scheduler/job/*")
@RouterVersion("2.0")
public class JobProviderV2 extends JobProviderV1 {

    private static final Logger logger = LoggerFactory.getLogger(JobProviderV2.class);
    // Component name OSGi registers this provider under, used by the @Component annotation above.
    static final String NAME = "org.braledex.openidm.scheduler.job_2.0";

    // Key that getSchedule uses to store the formatted previous execution time in the schedule
    // JSON.
    static final String PREVIOUS_RUN_DATE = "previousRunDate";
    // in v2 the trigger doesn't need to be converted
    private static final TriggerConverter NOOP_CONVERTER = trigger -> trigger;

    /**
     * The actions supported on the job collection and on single job instances.
     */
    enum JobAction {
        /**
         * Constant names must match the action strings clients send exactly, since getActionAsEnum
         * maps the request's action onto them. Both action methods catch the
         * IllegalArgumentException from a failed mapping and answer with a bad request.
         */
        create,
        listCurrentlyExecutingJobs,
        pauseJobs,
        resumeJobs,
        validateQuartzCronExpression,
        /**
         * These three are handled only by actionInstance. If sent to the collection they fall into
         * its default branch and are rejected as not supported.
         */
        pause,
        resume,
        trigger
    }

    /**
     * Constructor.
     * @param persistentScheduler the instance of the
     *      persisted {@link org.braledex.openidm.scheduler.Scheduler} service.
     * @param inMemoryScheduler the instance of the
     *      in-memory {@link org.braledex.openidm.scheduler.Scheduler} service.
     */
    @Activate
    public JobProviderV2(
            @Reference(target = "(component.name=org.braledex.openidm.scheduler.persisted)") Scheduler persistentScheduler,
            @Reference(target = "(component.name=org.braledex.openidm.scheduler.memory)") Scheduler inMemoryScheduler) {
        // V1 keeps both schedulers, and the inherited getScheduler chooses between them for a
        // given JobKey.
        super(persistentScheduler, inMemoryScheduler);
    }

    // Overrides the V1 collection handler so that the V1 action set gains
    // validateQuartzCronExpression while the other four keep their V1 behaviour.
    @Override
    @Actions({
            @Action(
                    operationDescription = @Operation(
                            description = "Creates a schedule with a system-generated ID.",
                            errorRefs = {
                                    "frapi:common#/errors/badRequest",
                                    "frapi:common#/errors/preconditionFailed"
                            }
                    ),
                    name = "create",
                    request = @Schema(fromType = ScheduleConfigRequest.class),
                    response = @Schema(fromType = ScheduleConfigResourceV2.class)
            ),
            @Action(
                    operationDescription = @Operation(
                            description = "Returns a list of the jobs that are currently running."
                    ),
                    name = "listCurrentlyExecutingJobs",
                    response = @Schema(fromType = ScheduleConfigResourceV2[].class)
            ),
            @Action(
                    operationDescription = @Operation(
                            description = "Suspends all scheduled jobs."
                    ),
                    name = "pauseJobs",
                    response = @Schema(fromType = SuccessResponse.class)
            ),
            @Action(
                    operationDescription = @Operation(
                            description = "Resumes all suspended scheduled jobs."
                    ),
                    name = "resumeJobs",
                    response = @Schema(fromType = SuccessResponse.class)
            ),
            @Action(
                    operationDescription = @Operation(
                            description = "Validates a cron expression.",
                            errorRefs = {
                                    "frapi:common#/errors/badRequest"
                            }
                    ),
                    name = "validateQuartzCronExpression",
                    request = @Schema(fromType = ValidateQuartzCronExpressionRequest.class),
                    response = @Schema(fromType = ValidateQuartzCronExpressionResponse.class)
            )
    })
    public Promise<ActionResponse, ResourceException> actionCollection(final Context context, final ActionRequest request) {
        try {
            switch (request.getActionAsEnum(JobAction.class)) {
                case create:
                case listCurrentlyExecutingJobs:
                case pauseJobs:
                case resumeJobs:
                    // The four shared actions fall through to one delegation, so their behaviour
                    // and errors come unchanged from JobProviderV1.
                    return super.actionCollection(context, request);
                case validateQuartzCronExpression:
                    try {
                        // required() rejects a missing or null field and asString() rejects a
                        // non-string, both with JsonValueException. A malformed but present
                        // expression is not an error: for example {"cronExpression":"not a cron"}
                        // yields {"valid": false}, while "0 0 12 * * ?" yields {"valid": true}.
                        final String cronExpression = request.getContent().get("cronExpression").required().asString();
                        return newResultPromise(newActionResponse(json(object(
                                field("valid", CronExpression.isValidExpression(cronExpression))))));
                    } catch (JsonValueException ex) {
                        // A missing or non-string cronExpression becomes a 400 instead of a
                        // result.
                        return newExceptionPromise(new BadRequestException(ex));
                    }
                default:
                    // Reached by the instance-only actions pause, resume and trigger when they are
                    // sent to the collection.
                    return newExceptionPromise(new BadRequestException("Action " + request.getAction()
                            + " is not supported."));
            }
        } catch (IllegalArgumentException e) {
            // An action name that matches no JobAction constant ends up here as a bad request
            // carrying the mapping's message.
            return newExceptionPromise(new BadRequestException(e.getMessage(), e));
        }
    }

    // Handles actions on one job named by resourceId. On success each answers {"success": true},
    // and only after the scheduler call has returned without throwing.
    @Actions({
            @Action(
                    operationDescription = @Operation(
                            description = "Pause the specified job."
                    ),
                    name = "pause",
                    response = @Schema(fromType = SuccessResponse.class)
            ),
            @Action(
                    operationDescription = @Operation(
                            description = "Resume the specified job."
                    ),
                    name = "resume",
                    response = @Schema(fromType = SuccessResponse.class)
            ),
            @Action(
                    operationDescription = @Operation(
                            description = "Trigger the specified job."
                    ),
                    name = "trigger",
                    response = @Schema(fromType = SuccessResponse.class)
            )
    })
    public Promise<ActionResponse, ResourceException> actionInstance(Context context, String resourceId,
            ActionRequest request) {
        try {
            switch (request.getActionAsEnum(JobAction.class)) {
                case pause:
                    // Every job key is built in the fixed group "scheduler-service-group", so only
                    // jobs in that group can be addressed by id.
                    pauseJob(JobKey.jobKey(resourceId,
                            "scheduler-service-group"));
                    return newActionResponse(json(object(field("success", true)))).asPromise();
                case resume:
                    resumeJob(JobKey.jobKey(resourceId,
                            "scheduler-service-group"));
                    return newActionResponse(json(object(field("success", true)))).asPromise();
                case trigger:
                    triggerJob(JobKey.jobKey(resourceId,
                            "scheduler-service-group"));
                    return newActionResponse(json(object(field("success", true)))).asPromise();
                default:
                    // Thrown inside the try so the catch below turns it into a failed promise.
                    // This covers collection actions such as create sent to a single job.
                    throw new BadRequestException("Action " + request.getAction() + " is not supported.");
            }
        } catch (NotFoundException | BadRequestException e) {
            // NotFoundException comes from the scheduler lookup inside the helper methods and is
            // passed on as is, as is the bad request thrown above.
            return newExceptionPromise(e);
        } catch (SchedulerException e) {
            // Scheduler failures are reported as a server error, keeping the original message and
            // cause.
            return newExceptionPromise(new InternalServerErrorException(e.getMessage(), e));
        } catch (IllegalArgumentException e) {
            // An unknown action name, as in actionCollection, becomes a bad request.
            return newExceptionPromise(new BadRequestException(e.getMessage(), e));
        }
    }

    // Each helper looks up the scheduler for the key first, so lookup failure surfaces as
    // NotFoundException before any scheduler operation is attempted.
    private void pauseJob(JobKey jobKey) throws SchedulerException, NotFoundException {
        getScheduler(jobKey).pauseJob(jobKey);
    }

    private void resumeJob(JobKey jobKey) throws SchedulerException, NotFoundException {
        getScheduler(jobKey).resumeJob(jobKey);
    }

    private void triggerJob(JobKey jobKey) throws SchedulerException, NotFoundException  {
        getScheduler(jobKey).triggerJob(jobKey);
    }

    /**
     * Returns the job configuration for the specified job.
     *
     * @param context the request context.
     * @param scheduleName the name of the schedule.
     * @return the schedule configuration and job execution details
     * @throws SchedulerException if the scheduler fails to read the job.
     * @throws IOException if the schedule configuration cannot be read.
     */
    @Override
    public JsonValue getSchedule(final Context context, final String scheduleName) throws SchedulerException, IOException {
        // Uses the same fixed group as the instance actions, so a schedule readable here is one
        // those actions can address.
        JobKey jobKey = JobKey.jobKey(scheduleName, "scheduler-service-group");
        Scheduler scheduler = getScheduler(jobKey);

        // Fails with the scheduler's exception if the job cannot be read. The fields below are
        // then written into the returned config object.
        ScheduleConfig scheduleConfig = scheduler.getSchedule(context, jobKey);
        JsonValue schedule = scheduleConfig.getConfig();

        Date nextRunDate = scheduler.getNextExecutionTime(jobKey);
        Date previousRunDate = scheduler.getPreviousExecutionTime(jobKey);
        // NOOP_CONVERTER hands each trigger back untouched, so V2 responses show triggers as the
        // scheduler supplies them.
        schedule.put(TRIGGERS_PTR, scheduler.getJobTriggers(context, jobKey, NOOP_CONVERTER));
        // Stored as null when the scheduler returns no previous time. Otherwise the date is
        // formatted as a UTC string by the inherited dateUtil; nextRunDate below follows the same
        // rule.
        schedule.put(PREVIOUS_RUN_DATE, isNull(previousRunDate) ? null : dateUtil.formatDateTimeUTC(previousRunDate));
        schedule.put("nextRunDate", isNull(nextRunDate) ? null : dateUtil.formatDateTimeUTC(nextRunDate));
        // The response id is the requested schedule name.
        schedule.put("_id", scheduleName);
        // The configAlias entry is dropped from the returned schedule.
        schedule.remove("configAlias");
        return schedule;
    }

}
