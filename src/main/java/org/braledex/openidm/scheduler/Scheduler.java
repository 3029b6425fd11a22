package org.braledex.openidm.scheduler;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.NotFoundException;
import org.braledex.services.context.Context;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;

/**
 * Interface to a job scheduler.
 */
public interface Scheduler {
    /**
     * Returns the set of job keys for jobs the scheduler knows about.
     *
     * @return the job keys
     * @throws SchedulerException if an error occurs
     */
    Set<JobKey> getJobKeys() throws SchedulerException;

    /**
     * Pauses all jobs known to the scheduler.
     *
     * @throws SchedulerException if an error occurs
     */
    void pauseAll() throws SchedulerException;

    /**
     * Resumes all jobs known to the scheduler.
     *
     * @throws SchedulerException if an error occurs
     */
    void resumeAll() throws SchedulerException;

    /**
     * Pauses the job identified by the job key.
     *
     * @param jobKey the job key
     * @throws SchedulerException if an error occurs
     * @throws NotFoundException if the job could not be found
     */
    void pauseJob(JobKey jobKey) throws SchedulerException, NotFoundException;

    /**
     * Resumes the job identified by the job key.
     *
     * @param jobKey the job key
     * @throws SchedulerException if an error occurs
     * @throws NotFoundException if the job could not be found
     */
    void resumeJob(JobKey jobKey) throws SchedulerException, NotFoundException;

    /**
     * Schedules the job identified by the job details with the given trigger.
     *
     * @param jobDetail the job details
     * @param trigger the trigger
     * @throws SchedulerException if an error occurs
     */
    void scheduleJob(JobDetail jobDetail, Trigger trigger) throws SchedulerException;

    /**
     * Removes all triggers with the given keys.
     *
     * @param keys the trigger keys
     * @return true if the triggers were removed
     * @throws SchedulerException if an error occurs
     */
    boolean unscheduleJobs(List<TriggerKey> keys) throws SchedulerException;

    /**
     * Replaces the job with the given job detail and triggers.
     *
     * @param job the job detail
     * @param triggers the triggers
     * @throws SchedulerException if an error occurs
     */
    void replaceJob(JobDetail job, Set<? extends Trigger> triggers) throws SchedulerException;

    /**
     * Adds the given job to the scheduler.
     *
     * @param job the job detail
     * @param replace true to replace job if it already exists
     * @throws SchedulerException if an error occurs
     */
    void addJob(JobDetail job, boolean replace) throws SchedulerException;

    /**
     * Triggers the job specified by the given job key.
     *
     * @param jobKey the job key
     * @throws SchedulerException if an error occurs
     * @throws NotFoundException if a job identified by the given job key could not be found
     */
    void triggerJob(JobKey jobKey) throws SchedulerException, NotFoundException;

    /**
     * Checks if a given job already exists.
     *
     * @param jobKey the job key
     * @return true if it exists
     * @throws SchedulerException if an error occurs
     */
    boolean checkExists(JobKey jobKey) throws SchedulerException;

    /**
     * Gets the details for the job specified by the given job key.
     *
     * @param jobKey the job key
     * @return the job details
     * @throws SchedulerException if an error occurs
     */
    JobDetail getJobDetail(JobKey jobKey) throws SchedulerException;

    /**
     * Deletes the job identified by the given job key if it exists.
     *
     * @param jobKey the job key
     * @throws SchedulerException if an error occurs
     */
    void deleteJobIfPresent(JobKey jobKey) throws SchedulerException;

    /**
     * Returns the schedule for the job identified by the given job key.
     *
     * @param context the request context
     * @param jobKey the job key
     * @return the schedule
     * @throws SchedulerException if an error occurs
     * @throws IOException if the schedule configuration could not be parsed
     */
    ScheduleConfig getSchedule(Context context, JobKey jobKey) throws SchedulerException, IOException;

    /**
     * Returns the schedule configurations of the currently executing jobs.
     *
     * @return a JSON array of the schedule configurations
     * @throws SchedulerException if an error occurs
     * @throws IOException if a schedule configuration could not be parsed
     */
    JsonValue getCurrentlyExecutingJobs() throws SchedulerException, IOException;

    /**
     * Gets the next execution time for the job by evaluating all triggers associated with the job.
     *
     * @param jobKey the job key
     * @return the date or null if no triggers are associated with the job
     * @throws SchedulerException if an error occurs
     */
    Date getNextExecutionTime(JobKey jobKey) throws SchedulerException;

    /**
     * Returns the most recent previous fire time among the job's triggers, or null if none of them
     * has fired yet.
     */
    Date getPreviousExecutionTime(JobKey jobKey) throws SchedulerException;

    /**
     * Returns the job's triggers as JSON, each one built by the given converter.
     */
    JsonValue getJobTriggers(Context context, JobKey jobKey, TriggerConverter converter) throws SchedulerException;

    /**
     * Returns the keys of every trigger attached to the job. The list is empty when the job has
     * none.
     */
    List<TriggerKey> getTriggerKeysOfJob(JobKey jobKey) throws SchedulerException;

    /**
     * Shuts down the underlying scheduler. A later call obtains a new one from the supplier.
     */
    void shutdown() throws SchedulerException;
}
