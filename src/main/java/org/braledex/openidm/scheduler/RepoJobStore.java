/*
 * Keeps the persisted scheduler's Quartz jobs and triggers in the in-memory store it extends and
 * mirrors them as repository records. On initialize it looks up the internal router's connection
 * factory through OSGi, and load() reads back the jobs first and then their triggers, because the
 * in-memory store refuses a trigger whose job it does not hold. Every method that changes
 * scheduling data calls the superclass first and then sync(), which rebuilds every record from
 * memory, writes those that differ from the last write and deletes those no longer present. The
 * shared map `written` remembers the last record written per path; it decides between create and
 * update and what to delete. Each trigger record also carries the Java-serialized trigger in
 * Base64, which is what load() restores.
 */
package org.braledex.openidm.scheduler;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.Connection;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.PreconditionFailedException;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.util.ContextUtil;
import org.braledex.openidm.util.DateUtil;
import org.braledex.services.context.Context;
import org.braledex.util.query.QueryFilter;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.JobPersistenceException;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Trigger;
import org.quartz.Trigger.CompletedExecutionInstruction;
import org.quartz.Trigger.TriggerState;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.simpl.RAMJobStore;
import org.quartz.spi.ClassLoadHelper;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.SchedulerSignaler;
import org.quartz.spi.TriggerFiredResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The persisted scheduler's Quartz job store: the jobs and triggers are held in memory and written through to the
 * repository after each change, jobs at {@code repo/scheduler/jobs/<group.name>} and triggers at
 * {@code repo/scheduler/triggers/<group.name>} in their version 2.0 form (with the job key at
 * {@link JobProviderV1#JOB_KEY_PTR}); they are read back when the scheduler starts. The repository is reached
 * through the internal router; this node runs alone, so no other node's store writes there.
 */
public class RepoJobStore extends RAMJobStore {

    private static final Logger logger = LoggerFactory.getLogger(RepoJobStore.class);
    private static final ResourcePath JOBS = ResourcePath.resourcePath("repo/scheduler/jobs");
    private static final ResourcePath TRIGGERS = ResourcePath.resourcePath("repo/scheduler/triggers");
    /**
     * An OSGi filter that picks the internal router service by its component name.
     */
    private static final String ROUTER = "(component.name=org.braledex.openidm.router.internal)";

    /** What the repository holds, by path, as last written. */
    private Map<ResourcePath, JsonValue> written = new HashMap<>();
    /**
     * Set in initialize(); every read and write goes through it, so it must be set before any
     * store method runs.
     */
    private ConnectionFactory connectionFactory;
    /**
     * Written as the nodeId of every trigger record built by triggerRecord().
     */
    private String instanceId;

    @Override
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    @Override
    public void initialize(ClassLoadHelper loadHelper, SchedulerSignaler signaler) {
        // The superclass sets up its in-memory structures first, so that load() has somewhere to
        // put what it reads.
        super.initialize(loadHelper, signaler);
        final BundleContext bundleContext = FrameworkUtil.getBundle(RepoJobStore.class).getBundleContext();
        try {
            final Collection<ServiceReference<ConnectionFactory>> references =
                    bundleContext.getServiceReferences(ConnectionFactory.class, ROUTER);
            if (references.isEmpty()) {
                throw new IllegalStateException("The internal router is not available");
            }
            // When several services match the filter, only the first reference is used.
            connectionFactory = bundleContext.getService(references.iterator().next());
            load();
        } catch (InvalidSyntaxException | ResourceException e) {
            // A bad filter or a failed query stops initialization, so the scheduler never starts
            // with only part of its schedules.
            throw new IllegalStateException("Could not read the persisted schedules", e);
        }
    }

    /** Reads the jobs, then their triggers, back into memory. */
    private void load() throws ResourceException {
        // The single connection and internal context serve both queries.
        final Connection connection = connectionFactory.getConnection();
        final Context context = ContextUtil.createInternalContext();
        for (ResourceResponse job : query(connection, context, JOBS)) {
            final JsonValue record = job.getContent();
            try {
                // Calls the superclass directly, not this class's storeJob, so that no sync() runs
                // in the middle of loading. The job class is loaded through this bundle's class
                // loader, by the name stored in the record.
                super.storeJob(JobBuilder.newJob(RepoJobStore.class.getClassLoader()
                                .loadClass(record.get("jobClass").asString()).asSubclass(Job.class))
                        .withIdentity(record.get("name").asString(), record.get("group").asString())
                        .storeDurably(record.get("durable").asBoolean())
                        .usingJobData(new JobDataMap(record.get("jobData").asMap()))
                        .build(), true);
                // Remembers the record rebuilt from memory, so that a later sync() finds it
                // unchanged and does not write it again.
                written.put(JOBS.child(job.getId()), jobRecord(super.retrieveJob(
                        JobKey.jobKey(record.get("name").asString(), record.get("group").asString()))));
            } catch (ClassNotFoundException | ObjectAlreadyExistsException e) {
                // The job is skipped. Its triggers then fail in storeTrigger because their job is
                // missing, and they are logged and skipped in the same way.
                logger.error("Could not read back job {}", job.getId(), e);
            }
        }
        for (ResourceResponse trigger : query(connection, context, TRIGGERS)) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
                    Base64.getDecoder().decode(trigger.getContent().get("serialized").asString())))) {
                final OperableTrigger operable = (OperableTrigger) in.readObject();
                // Returns to the trigger the state it had as stored. Only PAUSED is taken from the
                // record; every other state comes from what the superclass assigns on storing.
                super.storeTrigger(operable, true);
                if (TriggerState.PAUSED.name().equals(trigger.getContent().get("state").asString())) {
                    super.pauseTrigger(operable.getKey());
                }
                // Like the job records, the rebuilt record counts as written, so an unchanged
                // trigger is not rewritten after a restart.
                written.put(TRIGGERS.child(trigger.getId()),
                        triggerRecord(operable, super.getTriggerState(operable.getKey())));
            } catch (IOException | ClassNotFoundException | JobPersistenceException e) {
                logger.error("Could not read back trigger {}", trigger.getId(), e);
            }
        }
    }

    private static List<ResourceResponse> query(Connection connection, Context context, ResourcePath path)
            throws ResourceException {
        final List<ResourceResponse> results = new ArrayList<>();
        // The always-true filter returns every record under the path; the handler collects each
        // one as it arrives.
        connection.query(context, Requests.newQueryRequest(path).setQueryFilter(QueryFilter.alwaysTrue()),
                results::add);
        return results;
    }

    /**
     * Writes what changed in memory since the last write: new and changed records are written, those of
     * removed jobs and triggers deleted.
     */
    private void sync() {
        // Takes the superclass's store lock, so that the snapshot reflects one consistent state
        // and two syncs never interleave their changes to `written`. The repository calls run
        // while the lock is held.
        synchronized (lock) {
            final Map<ResourcePath, JsonValue> now = new HashMap<>();
            for (String group : super.getJobGroupNames()) {
                for (JobKey key : super.getJobKeys(GroupMatcher.jobGroupEquals(group))) {
                    // Keys are Quartz's group.name form, so job DEFAULT.reconcile is stored at
                    // repo/scheduler/jobs/DEFAULT.reconcile.
                    now.put(JOBS.child(key.toString()), jobRecord(super.retrieveJob(key)));
                    for (OperableTrigger trigger : super.getTriggersForJob(key)) {
                        try {
                            now.put(TRIGGERS.child(trigger.getKey().toString()),
                                    triggerRecord(trigger, super.getTriggerState(trigger.getKey())));
                        } catch (JobPersistenceException e) {
                            // A trigger whose state cannot be read is left out of the snapshot. If
                            // it was written before, the loop below deletes its record.
                            logger.error("Could not read the state of trigger {}", trigger.getKey(), e);
                        }
                    }
                }
            }
            final Context context = ContextUtil.createInternalContext();
            for (Map.Entry<ResourcePath, JsonValue> entry : now.entrySet()) {
                // A record is written only when it differs from the one last written or none was
                // written. Repeated syncs with no change cost no repository writes.
                if (!entry.getValue().equals(written.get(entry.getKey()))) {
                    // Whether the path is in `written` decides between update and create.
                    write(context, entry.getKey(), entry.getValue(), written.containsKey(entry.getKey()));
                }
            }
            // Iterates over a copy of the keys, because `written` is changed inside the loop.
            for (ResourcePath path : new ArrayList<>(written.keySet())) {
                if (!now.containsKey(path)) {
                    try {
                        connectionFactory.getConnection().delete(context, Requests.newDeleteRequest(path));
                        written.remove(path);
                    } catch (NotFoundException e) {
                        // A record that is already gone counts as deleted, so it is dropped from
                        // `written` like a successful delete.
                        logger.debug("{} was deleted already", path);
                        written.remove(path);
                    } catch (ResourceException e) {
                        // The path stays in `written`, so the next sync() tries the delete again.
                        logger.error("Could not delete {} from the repository", path, e);
                    }
                }
            }
        }
    }

    /** Updates a record written before; creates another, or updates it when the repository has it already. */
    private void write(Context context, ResourcePath path, JsonValue record, boolean exists) {
        try {
            final Connection connection = connectionFactory.getConnection();
            if (!exists) {
                try {
                    // The path's parent is the collection and its leaf the new id:
                    // repo/scheduler/triggers/DEFAULT.t1 creates DEFAULT.t1 under
                    // repo/scheduler/triggers.
                    connection.create(context, Requests.newCreateRequest(path.parent(), path.leaf(), record));
                    written.put(path, record);
                    return;
                } catch (PreconditionFailedException e) {
                    // The repository already holds a record at this id, for example one that
                    // load() could not read back, so the code falls through to an update that
                    // overwrites it.
                    logger.debug("Record {} exists already", path);
                }
            }
            // A failure leaves `written` as it was, so the next sync() sees the record as changed
            // and tries again.
            connection.update(context, Requests.newUpdateRequest(path, record));
            written.put(path, record);
        } catch (ResourceException e) {
            logger.error("Could not write {} to the repository", path, e);
        }
    }

    private static JsonValue jobRecord(JobDetail job) {
        return json(object(
                field("name", job.getKey().getName()),
                field("group", job.getKey().getGroup()),
                field("jobClass", job.getJobClass().getName()),
                field("durable", job.isDurable()),
                field("jobData", new HashMap<>(job.getJobDataMap().getWrappedMap()))));
    }

    /** A trigger in its version 2.0 form, the serialized trigger included. */
    private JsonValue triggerRecord(OperableTrigger trigger, TriggerState state) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The whole trigger is serialized, including its fire times, so load() restores it
            // exactly as it was and not from the described fields.
            out.writeObject(trigger);
        } catch (IOException e) {
            // The exception is not caught in sync(), so it reaches the caller of the store method,
            // after the change was already made in memory.
            throw new IllegalStateException("Trigger " + trigger.getKey() + " cannot be serialized", e);
        }
        return describe(trigger, state, instanceId)
                .put("serialized", Base64.getEncoder().encodeToString(bytes.toByteArray()));
    }

    /**
     * A trigger in its version 2.0 form: name, group, the job key, state, fire times and node.
     *
     * @param trigger the trigger
     * @param state its state
     * @param nodeId the node whose scheduler holds it
     * @return the trigger's JSON
     */
    static JsonValue describe(Trigger trigger, TriggerState state, String nodeId) {
        // Shared with the in-memory scheduler, which reports its triggers in this same form but
        // without the serialized field.
        final JsonValue description = json(object(
                field("name", trigger.getKey().getName()),
                field("group", trigger.getKey().getGroup()),
                field("state", state.name()),
                field("nextFireTime", format(trigger.getNextFireTime())),
                field("previousFireTime", format(trigger.getPreviousFireTime())),
                field("nodeId", nodeId)));
        // The job key is put at the pointer path, not as a plain field. Job reconcile in group
        // DEFAULT gives DEFAULT.reconcile.
        return description.put(JobProviderV1.JOB_KEY_PTR, trigger.getJobKey().toString());
    }

    private static String format(Date date) {
        // A missing date stays null. A trigger that has never fired has no previousFireTime, and
        // one with no further runs has no nextFireTime.
        return date == null ? null : DateUtil.getDateUtil().formatDateTimeUTC(date);
    }

    @Override
    public void storeJobAndTrigger(JobDetail job, OperableTrigger trigger) throws JobPersistenceException {
        // The superclass runs first, so sync() sees the change. If it throws, sync() is skipped
        // and the repository is left as it was.
        super.storeJobAndTrigger(job, trigger);
        sync();
    }

    @Override
    public void storeJob(JobDetail job, boolean replaceExisting) throws ObjectAlreadyExistsException {
        super.storeJob(job, replaceExisting);
        sync();
    }

    @Override
    public void storeJobsAndTriggers(Map<JobDetail, Set<? extends Trigger>> jobs, boolean replace)
            throws JobPersistenceException {
        super.storeJobsAndTriggers(jobs, replace);
        sync();
    }

    @Override
    public boolean removeJob(JobKey jobKey) {
        // sync() runs even when nothing was removed, and in that case it finds nothing to write or
        // delete.
        final boolean removed = super.removeJob(jobKey);
        sync();
        return removed;
    }

    @Override
    public boolean removeJobs(List<JobKey> jobKeys) throws JobPersistenceException {
        final boolean removed = super.removeJobs(jobKeys);
        sync();
        return removed;
    }

    @Override
    public void storeTrigger(OperableTrigger trigger, boolean replaceExisting) throws JobPersistenceException {
        super.storeTrigger(trigger, replaceExisting);
        sync();
    }

    @Override
    public boolean removeTrigger(TriggerKey triggerKey) {
        final boolean removed = super.removeTrigger(triggerKey);
        sync();
        return removed;
    }

    @Override
    public boolean removeTriggers(List<TriggerKey> triggerKeys) throws JobPersistenceException {
        final boolean removed = super.removeTriggers(triggerKeys);
        sync();
        return removed;
    }

    @Override
    public boolean replaceTrigger(TriggerKey triggerKey, OperableTrigger trigger) throws JobPersistenceException {
        final boolean replaced = super.replaceTrigger(triggerKey, trigger);
        sync();
        return replaced;
    }

    @Override
    public void clearAllSchedulingData() throws JobPersistenceException {
        // Once memory is empty, sync() deletes every record that `written` still holds.
        super.clearAllSchedulingData();
        sync();
    }

    @Override
    public void resetTriggerFromErrorState(TriggerKey triggerKey) throws JobPersistenceException {
        super.resetTriggerFromErrorState(triggerKey);
        sync();
    }

    @Override
    public void pauseTrigger(TriggerKey triggerKey) {
        super.pauseTrigger(triggerKey);
        // A pause changes only the trigger's state, so sync() rewrites that trigger's record with
        // its new state.
        sync();
    }

    @Override
    public List<String> pauseTriggers(GroupMatcher<TriggerKey> matcher) {
        final List<String> groups = super.pauseTriggers(matcher);
        sync();
        return groups;
    }

    @Override
    public void pauseJob(JobKey jobKey) {
        // A pause of a job pauses each of its triggers, and each of their records is rewritten.
        super.pauseJob(jobKey);
        sync();
    }

    @Override
    public List<String> pauseJobs(GroupMatcher<JobKey> matcher) {
        final List<String> groups = super.pauseJobs(matcher);
        sync();
        return groups;
    }

    @Override
    public void resumeTrigger(TriggerKey triggerKey) {
        super.resumeTrigger(triggerKey);
        sync();
    }

    @Override
    public List<String> resumeTriggers(GroupMatcher<TriggerKey> matcher) {
        final List<String> groups = super.resumeTriggers(matcher);
        sync();
        return groups;
    }

    @Override
    public void resumeJob(JobKey jobKey) {
        super.resumeJob(jobKey);
        sync();
    }

    @Override
    public Collection<String> resumeJobs(GroupMatcher<JobKey> matcher) {
        final Collection<String> groups = super.resumeJobs(matcher);
        sync();
        return groups;
    }

    @Override
    public void pauseAll() {
        super.pauseAll();
        sync();
    }

    @Override
    public void resumeAll() {
        super.resumeAll();
        sync();
    }

    @Override
    public List<TriggerFiredResult> triggersFired(List<OperableTrigger> triggers) {
        // Firing moves each trigger's next and previous fire times and its state, so sync() writes
        // these new times to the repository.
        final List<TriggerFiredResult> results = super.triggersFired(triggers);
        sync();
        return results;
    }

    @Override
    public void triggeredJobComplete(OperableTrigger trigger, JobDetail jobDetail,
            CompletedExecutionInstruction instruction) {
        super.triggeredJobComplete(trigger, jobDetail, instruction);
        // On completion the superclass may remove a trigger that has finished, or change its
        // state. sync() then deletes or rewrites its record.
        sync();
    }
}
