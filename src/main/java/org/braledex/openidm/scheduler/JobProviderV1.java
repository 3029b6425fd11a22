package org.braledex.openidm.scheduler;

import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.json.resource.Responses.newActionResponse;
import static org.braledex.json.resource.Responses.newResourceResponse;
import static org.braledex.util.query.JsonValueFilterVisitor.jsonValueFilterVisitor;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.PreconditionFailedException;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.osgi.component.propertytypes.RouterVersion;
import org.braledex.openidm.util.DateUtil;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * Version 1.0 of {@code scheduler/job}: schedules created (with the caller's id or one of the server's), read,
 * updated, deleted and queried; each one is a Quartz job of group {@value #GROUP} in the persisted scheduler
 * ({@code persisted} true) or the in-memory one, with one trigger unless it is disabled. A schedule whose trigger
 * fires no more (a simple schedule's last run, a passed end time) is removed. Its triggers are answered
 * in their version 1.0 form.
 */
@Component(name = JobProviderV1.NAME, service = CollectionResourceProvider.class)
@RouterPrefix("scheduler/job/*")
@RouterVersion("1.0")
public class JobProviderV1 implements CollectionResourceProvider {

    static final String NAME = "org.braledex.openidm.scheduler.job_1.0";
    /** The group of every schedule's job and trigger. */
    static final String GROUP = "scheduler-service-group";
    /** Where a trigger record holds the key of its job, {@code group.name}. */
    static final JsonPointer JOB_KEY_PTR = ptr("jobKey");
    /** Where a schedule answers its triggers. */
    static final JsonPointer TRIGGERS_PTR = ptr("triggers");

    protected final DateUtil dateUtil = DateUtil.getDateUtil();
    private final Scheduler persistentScheduler;
    private final Scheduler inMemoryScheduler;

    /**
     * Creates the provider on the two schedulers.
     *
     * @param persistentScheduler the scheduler whose jobs the repository keeps
     * @param inMemoryScheduler the scheduler whose jobs live in memory
     */
    @Activate
    public JobProviderV1(
            @Reference(target = "(component.name=org.braledex.openidm.scheduler.persisted)") Scheduler persistentScheduler,
            @Reference(target = "(component.name=org.braledex.openidm.scheduler.memory)") Scheduler inMemoryScheduler) {
        this.persistentScheduler = persistentScheduler;
        this.inMemoryScheduler = inMemoryScheduler;
    }

    /**
     * Returns the scheduler that holds the job.
     *
     * @param jobKey the job's key
     * @return the persisted or the in-memory scheduler
     * @throws SchedulerException if a scheduler fails
     * @throws NotFoundException if neither holds the job
     */
    Scheduler getScheduler(JobKey jobKey) throws SchedulerException, NotFoundException {
        // The persisted scheduler is asked first, so if both held the key, the persisted one would
        // answer.
        if (persistentScheduler.checkExists(jobKey)) {
            return persistentScheduler;
        } else if (inMemoryScheduler.checkExists(jobKey)) {
            return inMemoryScheduler;
        }
        throw new NotFoundException("Schedule " + jobKey.getName() + " not found");
    }

    @Override
    public Promise<ActionResponse, ResourceException> actionCollection(Context context, ActionRequest request) {
        try {
            switch (request.getAction()) {
            case "create":
                // This action always takes a server id; use create on the collection to choose
                // one.
                final String id = UUID.randomUUID().toString();
                return newActionResponse(saveSchedule(context, id, request.getContent(), false)).asPromise();
            case "listCurrentlyExecutingJobs":
                final JsonValue jobs = json(array());
                // Running jobs of both schedulers go into one array, persisted ones first.
                persistentScheduler.getCurrentlyExecutingJobs().forEach(job -> jobs.add(job.getObject()));
                inMemoryScheduler.getCurrentlyExecutingJobs().forEach(job -> jobs.add(job.getObject()));
                return newActionResponse(jobs).asPromise();
            case "pauseJobs":
                // If the persisted scheduler fails, the in-memory one is not touched and the
                // failure is answered.
                persistentScheduler.pauseAll();
                inMemoryScheduler.pauseAll();
                return newActionResponse(json(object(field("success", true)))).asPromise();
            case "resumeJobs":
                persistentScheduler.resumeAll();
                inMemoryScheduler.resumeAll();
                return newActionResponse(json(object(field("success", true)))).asPromise();
            default:
                // The exception is thrown inside the try so failure() turns it into a 400 promise.
                throw new BadRequestException("Action " + request.getAction() + " is not supported.");
            }
        } catch (Exception e) {
            return failure(e);
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> createInstance(Context context, CreateRequest request) {
        // The caller's id is used when given. Since replace is false, an id already present in
        // either scheduler is refused with 412.
        final String id = request.getNewResourceId() != null
                ? request.getNewResourceId() : UUID.randomUUID().toString();
        try {
            return newResourceResponse(id, null, saveSchedule(context, id, request.getContent(), false)).asPromise();
        } catch (Exception e) {
            return failure(e);
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> readInstance(Context context, String resourceId,
            ReadRequest request) {
        try {
            return newResourceResponse(resourceId, null, getSchedule(context, resourceId)).asPromise();
        } catch (Exception e) {
            return failure(e);
        }
    }

    /** Replaces the schedule, or creates it when there is none of this id. */
    @Override
    public Promise<ResourceResponse, ResourceException> updateInstance(Context context, String resourceId,
            UpdateRequest request) {
        try {
            // Here replace is true: an existing schedule is overwritten, and a missing one is
            // created.
            return newResourceResponse(resourceId, null, saveSchedule(context, resourceId, request.getContent(), true))
                    .asPromise();
        } catch (Exception e) {
            return failure(e);
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> deleteInstance(Context context, String resourceId,
            DeleteRequest request) {
        try {
            final JobKey jobKey = JobKey.jobKey(resourceId, GROUP);
            // The schedule is read before deletion so the answer can carry it. A missing id fails
            // here with 404 and nothing is deleted.
            final JsonValue schedule = getSchedule(context, resourceId);
            getScheduler(jobKey).deleteJobIfPresent(jobKey);
            return newResourceResponse(resourceId, null, schedule).asPromise();
        } catch (Exception e) {
            return failure(e);
        }
    }

    /** Answers the schedules of both schedulers that match the query filter. */
    @Override
    public Promise<QueryResponse, ResourceException> queryCollection(Context context, QueryRequest request,
            QueryResourceHandler handler) {
        try {
            // Only filter queries are served; query ids and expressions are refused with 400.
            if (request.getQueryFilter() == null) {
                throw new BadRequestException("Schedules are queried with _queryFilter");
            }
            for (Scheduler scheduler : new Scheduler[] { persistentScheduler, inMemoryScheduler }) {
                for (JobKey jobKey : scheduler.getJobKeys()) {
                    // Every job is read in full and filtered in memory, so cost grows with the
                    // number of jobs.
                    final JsonValue schedule = getSchedule(context, jobKey.getName());
                    if (request.getQueryFilter().accept(jsonValueFilterVisitor(), schedule)) {
                        handler.handleResource(newResourceResponse(jobKey.getName(), null, schedule));
                    }
                }
            }
            return Responses.newQueryResponse().asPromise();
        } catch (Exception e) {
            return failure(e);
        }
    }

    /**
     * Returns the schedule of this name: its configuration, its triggers (version 1.0 form), when it fires next
     * and its id.
     *
     * @param context the request context
     * @param scheduleName the schedule's id
     * @return the schedule
     * @throws SchedulerException if the scheduler fails to read the job
     * @throws IOException if the schedule cannot be read, 404 when there is none
     */
    public JsonValue getSchedule(Context context, String scheduleName) throws SchedulerException, IOException {
        final JobKey jobKey = JobKey.jobKey(scheduleName, GROUP);
        final Scheduler scheduler = getScheduler(jobKey);
        final JsonValue schedule = scheduler.getSchedule(context, jobKey).getConfig();
        // This is null when the job has nothing left to fire, and it is answered as null.
        final Date nextRunDate = scheduler.getNextExecutionTime(jobKey);
        schedule.put(TRIGGERS_PTR,
                scheduler.getJobTriggers(context, jobKey, V2ToV1TriggerConverter.v2ToV1TriggerConverter()));
        schedule.put("nextRunDate", nextRunDate == null ? null : dateUtil.formatDateTimeUTC(nextRunDate));
        schedule.put("_id", scheduleName);
        // configAlias is dropped from the answer. The persisted scheduler still reads it to tie a
        // job to config/schedule/<alias>.
        schedule.remove("configAlias");
        return schedule;
    }

    /**
     * Schedules the job of the schedule in the scheduler its {@code persisted} flag names, after removing it from
     * the other one.
     *
     * @param replace whether an existing schedule of this id is replaced, or the request refused (412)
     * @return the schedule as read back
     */
    private JsonValue saveSchedule(Context context, String id, JsonValue content, boolean replace)
            throws SchedulerException, IOException {
        // Content that the config parse rejects with a JsonValueException is answered 400 through
        // failure().
        final ScheduleConfig config = new ScheduleConfig(content);
        final JobKey jobKey = JobKey.jobKey(id, GROUP);
        // An id held by either scheduler counts as existing.
        final boolean exists = persistentScheduler.checkExists(jobKey) || inMemoryScheduler.checkExists(jobKey);
        if (exists && !replace) {
            throw new PreconditionFailedException("Schedule " + id + " exists already");
        }
        final Scheduler scheduler = config.isPersisted() ? persistentScheduler : inMemoryScheduler;
        final JobDetail job = JobBuilder.newJob(config.isConcurrentExecution()
                        ? SchedulerServiceJob.class : SchedulerServiceJob.NonConcurrent.class)
                .withIdentity(jobKey)
                // a disabled schedule is kept without trigger; another ends with its trigger's last run
                .storeDurably(!config.isEnabled())
                .usingJobData(new JobDataMap(Map.of(SchedulerServiceJob.CONFIG, config.getConfig().getObject())))
                .build();
        // The trigger is built before anything is removed, so a bad trigger value fails with 400
        // and leaves any existing schedule of this id untouched.
        final Trigger trigger = config.isEnabled() ? newTrigger(jobKey, config) : null;
        (config.isPersisted() ? inMemoryScheduler : persistentScheduler).deleteJobIfPresent(jobKey);
        if (trigger == null) {
            // A disabled schedule loses its triggers but is stored durably with replace, so it
            // stays readable and can be enabled later.
            scheduler.unscheduleJobs(scheduler.getTriggerKeysOfJob(jobKey));
            scheduler.addJob(job, true);
        } else if (scheduler.checkExists(jobKey)) {
            // A job that already exists in this scheduler gets the new detail and the single new
            // trigger through replaceJob. A new job goes through scheduleJob.
            scheduler.replaceJob(job, Set.of(trigger));
        } else {
            scheduler.scheduleJob(job, trigger);
        }
        // The schedule is read back so the answer shows the triggers and nextRunDate as they are
        // stored.
        return getSchedule(context, id);
    }

    /** The trigger of an enabled schedule: cron or simple, from its start time (now when none) to its end. */
    private Trigger newTrigger(JobKey jobKey, ScheduleConfig config) throws BadRequestException {
        // The trigger takes the job's own name and group, so each schedule has one trigger and
        // replacing it reuses the same key.
        final TriggerBuilder<Trigger> trigger = TriggerBuilder.newTrigger()
                .withIdentity(jobKey.getName(), jobKey.getGroup())
                .forJob(jobKey)
                .startAt(config.getStartTime() == null ? new Date() : parseDate(config.getStartTime()));
        if (config.getEndTime() != null) {
            trigger.endAt(parseDate(config.getEndTime()));
        }
        if (ScheduleConfig.TYPE_SIMPLE.equals(config.getType())) {
            // A repeat count of 0 means a single run and needs no interval. Any other count,
            // including Quartz's -1 for indefinite, needs an interval above 0 ms.
            if (config.getRepeatCount() != 0 && config.getRepeatInterval() <= 0) {
                throw new BadRequestException("A repeating simple schedule needs a repeatInterval");
            }
            return trigger.withSchedule(SimpleScheduleBuilder.simpleSchedule()
                    .withRepeatCount(config.getRepeatCount())
                    .withIntervalInMilliseconds(config.getRepeatInterval())).build();
        } else if (ScheduleConfig.TYPE_CRON.equals(config.getType())) {
            // The expression is checked here so a bad one is answered 400. Otherwise
            // CronScheduleBuilder would throw an unchecked exception, which fails as 500.
            if (config.getSchedule() == null || !CronExpression.isValidExpression(config.getSchedule())) {
                throw new BadRequestException("Invalid cron expression: " + config.getSchedule());
            }
            return trigger.withSchedule(CronScheduleBuilder.cronSchedule(config.getSchedule())).build();
        }
        // A type that is neither simple nor cron, null included, is refused.
        throw new BadRequestException("Unknown schedule type " + config.getType());
    }

    private Date parseDate(String date) throws BadRequestException {
        try {
            // Only timestamps with an offset are accepted. A parse failure becomes 400 rather than
            // 500.
            return Date.from(dateUtil.parseTimestamp(date, DateUtil.ISO_OFFSET_DATE_TIME_FORMAT).toInstant());
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Not an ISO 8601 date with offset: " + date, e);
        }
    }

    /** The failure of a request: its own resource exception, 400 for bad schedule values, 500 else. */
    private static <T> Promise<T, ResourceException> failure(Exception e) {
        // A ResourceException keeps its own status, such as 404, 412 or 400.
        if (e instanceof ResourceException) {
            return ((ResourceException) e).asPromise();
        } else if (e instanceof JsonValueException) {
            return new BadRequestException(e.getMessage(), e).asPromise();
        }
        return new InternalServerErrorException(e.getMessage(), e).asPromise();
    }
}
