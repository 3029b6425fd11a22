/*
 * Wraps a Quartz scheduler behind the Scheduler interface, getting it lazily from a supplier and
 * caching it until shutdown clears it, so the next call asks the supplier again. Operations that
 * change scheduler state are timed through the metrics collector under a name built from the
 * operation and a subclass-supplied metrics name, while lookups call Quartz directly. The
 * constructor calls initialize, so the supplier is invoked and scheduler errors surface at
 * construction. Schedule configurations are read back from the "schedule.config" entry of each
 * job's data map.
 */
package org.braledex.openidm.scheduler;

import static java.util.Comparator.comparing;
import static java.util.Comparator.naturalOrder;
import static java.util.Comparator.nullsLast;
import static java.util.Comparator.reverseOrder;
import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.json;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.NotFoundException;
import org.braledex.monitoring.api.instrument.Tags;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.services.context.Context;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.SchedulerMetaData;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;

abstract class SchedulerProxy implements Scheduler {

    /**
     * Invoked by getScheduler whenever no scheduler is cached: at first use and again after
     * shutdown.
     */
    private final Supplier<org.quartz.Scheduler> schedulerSupplier;
    private final AtomicReference<org.quartz.Scheduler> scheduler = new AtomicReference<>();
    /**
     * Shared by getScheduler and shutdown so installing and clearing the cached scheduler cannot
     * interleave.
     */
    private final Object schedulerLock = new Object();
    private final MetricsCollector metricsCollector;

    SchedulerProxy(Supplier<org.quartz.Scheduler> schedulerSupplier, MetricsCollector metricsCollector)
            throws SchedulerException {
        this.schedulerSupplier = schedulerSupplier;
        this.metricsCollector = metricsCollector;
        initialize();
    }

    /**
     * Lazily obtains the Quartz scheduler from the supplier.
     */
    org.quartz.Scheduler getScheduler() {
        // The unlocked check is a fast path; inside the lock compareAndSet installs a scheduler
        // only if none is cached. If the supplier returns null, nothing is cached and the next
        // call tries again.
        if (scheduler.get() == null) {
            synchronized (schedulerLock) {
                scheduler.compareAndSet(null, schedulerSupplier.get());
            }
        }
        return scheduler.get();
    }

    @Override
    public Set<JobKey> getJobKeys() throws SchedulerException {
        // Only jobs in "scheduler-service-group" are listed, whereas pauseAll and resumeAll act on
        // every group.
        return getScheduler().getJobKeys(GroupMatcher.groupEquals("scheduler-service-group"));
    }

    @Override
    public List<TriggerKey> getTriggerKeysOfJob(JobKey jobKey) throws SchedulerException {
        return getScheduler().getTriggersOfJob(jobKey)
                             .stream()
                             .map(Trigger::getKey)
                             .collect(Collectors.toList());
    }

    @Override
    public void pauseAll() throws SchedulerException {
        metricsCollector.time(getEventName("pause-all"), () -> getScheduler().pauseJobs(GroupMatcher.anyGroup()));
    }

    @Override
    public void resumeAll() throws SchedulerException {
        metricsCollector.time(getEventName("resume-all"), () -> getScheduler().resumeJobs(GroupMatcher.anyGroup()));
    }

    @Override
    public void pauseJob(JobKey jobKey) throws SchedulerException {
        metricsCollector.time(getEventName("pause-job"), () -> getScheduler().pauseJob(jobKey));
    }

    @Override
    public void resumeJob(JobKey jobKey) throws SchedulerException {
        metricsCollector.time(getEventName("resume-job"), () -> getScheduler().resumeJob(jobKey));
    }

    @Override
    public void scheduleJob(JobDetail job, Trigger trigger) throws SchedulerException {
        metricsCollector.time(getEventName("schedule-job"), () -> getScheduler().scheduleJob(job, trigger));
    }

    @Override
    public boolean unscheduleJobs(final List<TriggerKey> keys) throws SchedulerException {
        return metricsCollector.time(getEventName("unschedule-jobs"),
                                     () -> getScheduler().unscheduleJobs(keys));
    }

    @Override
    public void replaceJob(final JobDetail job, final Set<? extends Trigger> triggers) throws SchedulerException {
        // Quartz scheduleJob with replace set to true stores the job and all its triggers in one
        // call, overwriting an existing job with the same key.
        metricsCollector.time(getEventName("replace-job"), () -> getScheduler().scheduleJob(job, triggers, true));
    }

    @Override
    public void addJob(final JobDetail jobDetail, final boolean replace) throws SchedulerException {
        metricsCollector.time(getEventName("add-job"), () -> getScheduler().addJob(jobDetail, replace));
    }

    @Override
    public void triggerJob(JobKey jobKey) throws SchedulerException {
        metricsCollector.time(getEventName("trigger-job"), () -> getScheduler().triggerJob(jobKey));
    }

    @Override
    public boolean checkExists(JobKey jobKey) throws SchedulerException {
        return getScheduler().checkExists(jobKey);
    }

    @Override
    public JobDetail getJobDetail(JobKey jobKey) throws SchedulerException {
        return getScheduler().getJobDetail(jobKey);
    }

    @Override
    public ScheduleConfig getSchedule(Context context, JobKey jobKey) throws SchedulerException, IOException {
        JobDetail jobDetail = getJobDetail(jobKey);
        if (jobDetail == null) {
            throw new NotFoundException("Could not find ScheduledJob for JobKey " + jobKey);
        }
        return new ScheduleConfig(json(jobDetail.getJobDataMap().get("schedule.config")));
    }

    @Override
    public void deleteJobIfPresent(final JobKey jobKey) throws SchedulerException {
        // The existence check means only jobs that exist are deleted and timed; an absent key is a
        // silent no-op.
        if (checkExists(jobKey)) {
            metricsCollector.time(getEventName("delete-job"), () -> getScheduler().deleteJob(jobKey));
        }
    }

    @Override
    public Date getNextExecutionTime(JobKey jobKey) throws SchedulerException {
        // Picks the earliest upcoming fire time, with triggers that will not fire again (null)
        // sorted last. For next times 10:00, 09:00 and null the result is 09:00; with no triggers,
        // or only null times, it returns null.
        return getScheduler().getTriggersOfJob(jobKey)
                             .stream()
                             .min(comparing(Trigger::getNextFireTime, nullsLast(naturalOrder())))
                             .map(Trigger::getNextFireTime)
                             .orElse(null);
    }

    @Override
    public Date getPreviousExecutionTime(JobKey jobKey) throws SchedulerException {
        // Reverse order makes min pick the most recent previous fire time, with never-fired
        // triggers (null) last. For 08:00, 09:30 and null the result is 09:30; with no triggers,
        // or none fired, it is null.
        return getScheduler().getTriggersOfJob(jobKey)
                             .stream()
                             .min(comparing(Trigger::getPreviousFireTime, nullsLast(reverseOrder())))
                             .map(Trigger::getPreviousFireTime)
                             .orElse(null);
    }

    @Override
    public JsonValue getCurrentlyExecutingJobs() throws SchedulerException, IOException {
        JsonValue currentlyExecutingJobs = json(array());
        List<?> jobs = getScheduler().getCurrentlyExecutingJobs();
        for (Object job : jobs) {
            JobDetail jobDetail = ((JobExecutionContext) job).getJobDetail();
            JsonValue config = json(jobDetail.getJobDataMap().get("schedule.config"));
            // Each entry is the job's stored config with "_id" set to the job key name, passed
            // through ScheduleConfig before its object is added to the array.
            config.put("_id", jobDetail.getKey().getName());
            currentlyExecutingJobs.add(new ScheduleConfig(config).getConfig().getObject());
        }
        return currentlyExecutingJobs;
    }

    /**
     * The constructor calls this for its side effect of obtaining the scheduler; the returned
     * metadata is not used there.
     */
    public SchedulerMetaData initialize() throws SchedulerException {
        return getScheduler().getMetaData();
    }

    /**
     * Shutdown the Scheduler.
     *
     * @throws SchedulerException if any error occurs
     */
    @Override
    public void shutdown() throws SchedulerException {
        // Holding the lock stops getScheduler from installing a scheduler between the shutdown
        // call and clearing the cache; a later call gets a new one from the supplier.
        synchronized (schedulerLock) {
            if (scheduler.get() != null) {
                scheduler.get().shutdown();
                scheduler.set(null);
            }
        }
    }

    abstract String getMetricsName() throws SchedulerException;

    private Name getEventName(final String operation) throws SchedulerException {
        // The metrics name appears both as the "type" tag and in the name path. If it were "A",
        // pause-job would produce the path scheduler, A, pause-job with tags type=A and
        // operation=pause-job.
        return Name.name(
                Tags.of("type", getMetricsName()).and("operation", operation),
                "scheduler",
                getMetricsName(),
                operation);
    }

}
