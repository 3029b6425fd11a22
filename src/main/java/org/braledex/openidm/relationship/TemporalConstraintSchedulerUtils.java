package org.braledex.openidm.relationship;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and deletes the one-shot scheduler jobs that enforce temporal constraints of edges and vertices: job
 * ids derived from the constraint's host and index, and the job state that invokes a scheduled service.
 */
@Component(name = "org.braledex.openidm.relationship.TemporalConstraintSchedulerUtils",
        service = TemporalConstraintSchedulerUtils.class)
public class TemporalConstraintSchedulerUtils {
    private static final Logger logger = LoggerFactory.getLogger(TemporalConstraintSchedulerUtils.class);

    /**
     * Jobs are created and deleted as resources in this container, addressed by the derived job
     * id.
     */
    private static final String SCHEDULER_JOB_RESOURCE_CONTAINER = "scheduler/job";
    /**
     * With START and END, these build ids such as "abc-temporalConstraint-2-start" and
     * "abc-temporalConstraint-2-end" for edge "abc" and index 2. The start and end jobs of one
     * constraint differ only by suffix, so both can exist at once.
     */
    private static final String TEMPORAL_CONSTRAINT = "-temporalConstraint-";
    /**
     * The suffix is the only difference between a constraint's start and end job ids. Changing
     * either value leaves jobs already scheduled under the old id, which deleteScheduledJob would
     * then no longer reach.
     */
    private static final String START = "-start";
    private static final String END = "-end";
    /**
     * Every create and delete takes a fresh connection from this factory; no connection is held
     * between calls.
     */
    private final ConnectionFactory connectionFactory;

    /**
     * Constructor injection: the component is not activated until a ConnectionFactory matching the
     * component.name target filter is available.
     */
    @Activate
    public TemporalConstraintSchedulerUtils(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)")
            ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Schedule the provided {@code schedulerDispatchState} with the provided {@code scheduledJobId}.
     *
     * @param context The context.
     * @param scheduledJobId the id at which to schedule the job.
     * @param schedulerDispatchState the state used to dispatch the scheduled execution.
     */
    void scheduleJob(final Context context, final String scheduledJobId,
            final JsonValue schedulerDispatchState) {
        // Only ResourceException is caught, and it is logged rather than rethrown. The caller gets
        // no signal that the job was not created. Runtime exceptions still propagate.
        try {
            // The id is supplied by the caller, so scheduling the same edge and index again
            // targets the same job id.
            this.connectionFactory.getConnection().create(
                    context,
                    Requests.newCreateRequest(
                            SCHEDULER_JOB_RESOURCE_CONTAINER,
                            scheduledJobId,
                            schedulerDispatchState));
        } catch (ResourceException e) {
            // The whole dispatch state, invoke context included, goes into the error log. Since
            // nothing is rethrown, a later deleteScheduledJob for this id ends in the not-found
            // debug path.
            logger.error("Exception caught scheduling temporal constraints enforcement job {} with state {}.",
                    scheduledJobId, schedulerDispatchState, e);
        }
    }

    /**
     * Delete the schedule at the provided {@code scheduledJobId}.
     *
     * @param context The context.
     * @param scheduledJobId the id of the job to delete.
     */
    void deleteScheduledJob(final Context context, final String scheduledJobId) {
        // NotFoundException must be caught before ResourceException because it is a subclass.
        // Reversing the order makes the first catch unreachable and fails compilation.
        try {
            // getConnection() is inside the try, so failing to obtain a connection is logged the
            // same way as a failed delete.
            this.connectionFactory.getConnection().delete(
                    context,
                    Requests.newDeleteRequest(
                            SCHEDULER_JOB_RESOURCE_CONTAINER,
                            scheduledJobId));
        } catch (NotFoundException nfe) {
            // A missing job is logged at debug level only, so deleting a job that was never
            // scheduled, or was already deleted, is quiet. Other failures are logged as errors and
            // swallowed.
            logger.debug("Exception caught deleting scheduled temporal constraints enforcement job {}.", scheduledJobId,
                    nfe);
        } catch (ResourceException e) {
            // Swallowed like scheduling failures, so a job that could not be deleted stays
            // scheduled and the caller is not told.
            logger.error("Exception caught deleting scheduled temporal constraints enforcement job {}.",
                    scheduledJobId, e);
        }
    }

    /**
     * Get the ID of the start job.
     *
     * @param edgeId the id of the edge (or other host of the constraint).
     * @param index the index of the temporal constraint on the edge.
     * @return the ID of the start job.
     */
    String startJobId(final String edgeId, final int index) {
        // For example, edgeId "e1" and index 0 give "e1-temporalConstraint-0-start". The same
        // arguments must be used on delete to hit the same job.
        return edgeId + TEMPORAL_CONSTRAINT + index + START;
    }

    /**
     * Get the ID of the end job.
     *
     * @param edgeId the id of the edge (or other host of the constraint).
     * @param index the index of the temporal constraint on the edge.
     * @return the ID of the end job.
     */
    String endJobId(final String edgeId, final int index) {
        // Must stay parallel to startJobId. For example, edgeId "e1" and index 0 give
        // "e1-temporalConstraint-0-end". Negative indexes are not rejected: -1 gives
        // "e1-temporalConstraint--1-end".
        return edgeId + TEMPORAL_CONSTRAINT + index + END;
    }

    /**
     * Get the scheduled job dispatch state.  This is the state provided to the scheduler used to store and target the
     * details necessary to re-enqueue the edge for an iteration of the traversal.
     *
     * @param invokeContext the state used to invoke the service when the job is dispatched.
     * @param startTime the start time at which to dispatch.
     * @param invokeService the scheduled service the job invokes.
     * @return the state the scheduler should treat as the execution context.
     */
    JsonValue getSchedulerDispatchState(final JsonValue invokeContext, final String startTime,
            final String invokeService) {

        /* Set up the job to invoke the given scheduled service. */
        return json(object(
                field("invokeContext", invokeContext.asMap()),
                field("enabled", true),
                field("persisted", true),
                field("concurrentExecution", false),
                field("type", "simple"),
                field("repeatCount", 0),
                field("startTime", startTime),
                field("invokeService", invokeService)
        ));
    }
}
