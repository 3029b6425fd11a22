package org.braledex.openidm.relationship;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import org.braledex.json.JsonValue;
import org.braledex.services.context.Context;

/**
 * Abstract implementation of an {@link EdgeTemporalConstraintsEnforcementScheduler}.
 */
abstract class AbstractEdgeTemporalConstraintsEnforcementScheduler
        implements EdgeTemporalConstraintsEnforcementScheduler {

    /**
     * Keys of the scheduled job's invocation state; the enforcement job reads the same names, so
     * renaming any of them breaks jobs that are already scheduled.
     */
    static final String TRAVERSAL_STATE = "traversalState";
    static final String ORIGIN_VERTEX_PATH = "originVertexPath";
    static final String TARGET_VERTEX_PATH = "targetVertexPath";
    static final String ORIGIN_RELATIONSHIP_FIELD = "originRelationshipField";
    static final String TARGET_RELATIONSHIP_FIELD = "targetRelationshipField";

    /** Scheduled jobs helper utility. */
    private final TemporalConstraintSchedulerUtils schedulerUtils;

    /**
     * Creates a new scheduler.
     *
     * @param schedulerUtils scheduled jobs helper utility, not null
     */
    AbstractEdgeTemporalConstraintsEnforcementScheduler(TemporalConstraintSchedulerUtils schedulerUtils) {
        this.schedulerUtils = schedulerUtils;
    }

    @Override
    public void scheduleJobConstraintStart(Context context, String edgeId, String originVertexPath,
            String originEdgeContainer, String referencedVertexPath, String referencedEdgeContainer, String startTime,
            int index) {
        // The start job id is derived from the edge id and constraint index, so
        // deleteConstraintStartJob with the same pair addresses this same job.
        scheduleJob(context, originVertexPath, originEdgeContainer, referencedVertexPath,
                referencedEdgeContainer, startTime,
                schedulerUtils.startJobId(edgeId, index));
    }

    @Override
    public void scheduleJobConstraintEnd(Context context, String edgeId, String originVertexPath,
            String originEdgeContainer, String referencedVertexPath, String referencedEdgeContainer, String endTime,
            int index) {
        // The end job uses a separate id space from the start job, so one constraint can hold both
        // a start job and an end job at once.
        scheduleJob(context, originVertexPath, originEdgeContainer, referencedVertexPath,
                referencedEdgeContainer, endTime,
                schedulerUtils.endJobId(edgeId, index));
    }

    @Override
    public void deleteConstraintStartJob(Context context, String edgeId, int index) {
        // Must use the same edge id and index as the schedule call; otherwise the job stays
        // scheduled.
        schedulerUtils.deleteScheduledJob(context, schedulerUtils.startJobId(edgeId, index));
    }

    @Override
    public void deleteConstraintEndJob(Context context, String edgeId, int index) {
        schedulerUtils.deleteScheduledJob(context, schedulerUtils.endJobId(edgeId, index));
    }

    /**
     * Schedules a job to enforce an edge temporal constraint.
     *
     * @param context invocation context, not null
     * @param originVertexPath path of origin vertex with the temporal constraint, not null
     * @param originEdgeContainer name that identifies the edge within the origin vertex, not null
     * @param referencedVertexPath path of referenced vertex, not null
     * @param referencedEdgeContainer name that identifies the edge within the referenced vertex, not null
     * @param time interval boundary in UTC dates, not null
     * @param jobId scheduled job identifier, not null
     */
    private void scheduleJob(Context context, String originVertexPath, String originEdgeContainer,
            String referencedVertexPath, String referencedEdgeContainer, String time, String jobId) {
        // The invocation context carries the traversal state and the notification action that the
        // enforcement service runs when the job fires.
        JsonValue schedulerInvocationContext =
                getSchedulerInvokeContext(originVertexPath, originEdgeContainer,
                        referencedVertexPath, referencedEdgeContainer);
        // The fixed service name picks the scheduled service that handles this job, and the time
        // is the UTC interval boundary at which it fires.
        JsonValue schedulerDispatchState =
                schedulerUtils.getSchedulerDispatchState(schedulerInvocationContext, time,
                        "EdgeTemporalConstraintsScheduledService");
        schedulerUtils.scheduleJob(context, jobId, schedulerDispatchState);
    }

    private JsonValue getSchedulerInvokeContext(String originVertexPath, String originEdgeContainer,
            String referencedVertexPath, String referencedEdgeContainer) {
        // The traversal state is stored as a plain list so it can be serialized into the job's
        // invocation state.
        return json(object(
                field(TRAVERSAL_STATE, getEdgeSignalledInvocationState(originVertexPath, originEdgeContainer,
                        referencedVertexPath, referencedEdgeContainer).asList()),
                field("action", RelationshipNotificationAction.relationshipNotification.name())
        ));
    }

    /**
     * Returns the traversal state for an edge that is invoked by the scheduler when the temporal
     * constraint is enforced. Subclasses need to implement this method to provide an edge traversal state that
     * is suited to notify the relationship after the temporal constraint has been enforced.
     *
     * @param originVertexPath path of origin vertex with the temporal constraint, not null
     * @param originEdgeContainer name that identifies the edge within the origin vertex, not null
     * @param referencedVertexPath path of referenced vertex, not null
     * @param referencedEdgeContainer name that identifies the edge within the referenced vertex, not null
     * @return edge traversal state
     */
    abstract JsonValue getEdgeSignalledInvocationState(String originVertexPath, String originEdgeContainer,
            String referencedVertexPath, String referencedEdgeContainer);
}
