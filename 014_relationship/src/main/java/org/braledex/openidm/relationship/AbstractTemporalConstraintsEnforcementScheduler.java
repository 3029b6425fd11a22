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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base scheduler that creates and deletes one-shot scheduler jobs for the start and end of each
 * edge temporal constraint. Subclasses decide which traversal directions a fired job re-enqueues.
 * Job ids are derived from the edge id and the constraint index, so a delete finds the job a
 * schedule call created without storing its id anywhere.
 */
abstract class AbstractTemporalConstraintsEnforcementScheduler implements TemporalConstraintsEnforcementScheduler {
    private static final Logger logger = LoggerFactory.getLogger(AbstractTemporalConstraintsEnforcementScheduler.class);

    /**
     * Name of the EdgeTraversalState field in the scheduled job invocation context.
     */
    static final String TRAVERSAL_STATE = "traversalState";
    /**
     * Name of the originVertexPath field in the scheduled job invocation context.
     */
    static final String ORIGIN_VERTEX_PATH = "originVertexPath";
    /**
     * Name of the targetVertexPath field in the scheduled job invocation context.
     */
    static final String TARGET_VERTEX_PATH = "targetVertexPath";
    /**
     * Name of the originEdgeContainer field in the scheduled job invocation context.
     */
    static final String ORIGIN_EDGE_CONTAINER = "originEdgeContainer";
    /**
     * Name of the targetEdgeContainer field in the scheduled job invocation context.
     */
    static final String TARGET_EDGE_CONTAINER = "targetEdgeContainer";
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
    private static final String START = "-start";
    private static final String END = "-end";
    private final ConnectionFactory connectionFactory;

    /**
     * Creates the scheduler.
     *
     * @param connectionFactory the connection factory, must not be {@code null}.
     */
    AbstractTemporalConstraintsEnforcementScheduler(ConnectionFactory connectionFactory) {
        // Not null-checked here. A connection is obtained from the factory on every schedule and
        // delete call.
        this.connectionFactory = connectionFactory;
    }

    /**
     * Schedule an {@link EdgeTemporalConstraintsScheduledService#START} job for the provided edge temporal constraint.
     *
     * @param context the context to use for invocation (propagate the current context).
     * @param edgeId the edge ID.
     * @param originVertexPath the vertex path for the origin of the edge.
     * @param originEdgeContainer the field name containing the edge.
     * @param referencedVertexPath the vertex path for the referenced vertex of the edge.
     * @param referencedEdgeContainer the field name containing the edge in the referenced vertex.
     * @param startTime the start time of this start job.
     * @param index the index of this temporal constraint.
     */
    @Override
    public void scheduleJobConstraintStart(final Context context, final String edgeId,
            final String originVertexPath, final String originEdgeContainer,
            final String referencedVertexPath, final String referencedEdgeContainer,
            final String startTime, final int index) {
        // Start and end scheduling differ only in the id suffix and the dispatch time. Both jobs
        // carry the same invoke context.
        scheduleJob(
                context,
                startJobId(edgeId, index),
                getSchedulerDispatchState(
                        getSchedulerInvokeContext(
                                originVertexPath, originEdgeContainer,
                                referencedVertexPath, referencedEdgeContainer
                        ),
                        startTime));
    }

    /**
     * Schedule an {@link EdgeTemporalConstraintsScheduledService#END} job for the provided edge temporal constraint.
     *
     * @param context the context to use for invocation (propagate the current context).
     * @param edgeId the edge ID.
     * @param originVertexPath the vertex path for the origin of the edge.
     * @param originEdgeContainer the field name containing the edge.
     * @param referencedVertexPath the vertex path for the referenced vertex of the edge.
     * @param referencedEdgeContainer the field name containing the edge in the referenced vertex.
     * @param endTime the end time of this end job.
     * @param index the index of this temporal constraint.
     */
    @Override
    public void scheduleJobConstraintEnd(final Context context, final String edgeId,
            final String originVertexPath, final String originEdgeContainer,
            final String referencedVertexPath, final String referencedEdgeContainer,
            final String endTime, final int index) {
        scheduleJob(
                context,
                endJobId(edgeId, index),
                getSchedulerDispatchState(
                        getSchedulerInvokeContext(
                                originVertexPath, originEdgeContainer,
                                referencedVertexPath, referencedEdgeContainer
                        ),
                        endTime));
    }

    /**
     * Delete an {@link EdgeTemporalConstraintsScheduledService#START} job for the provided edge temporal constraint.
     *
     * @param context the context to use for invocation (propagate the current context).
     * @param edgeId the edge ID.
     * @param index the index of this temporal constraint.
     */
    @Override
    public void deleteConstraintStartJob(final Context context, final String edgeId, final int index) {
        deleteScheduledJob(context, startJobId(edgeId, index));
    }

    /**
     * Delete an {@link EdgeTemporalConstraintsScheduledService#END} job for the provided edge temporal constraint.
     *
     * @param context the context to use for invocation (propagate the current context).
     * @param edgeId the edge ID.
     * @param index the index of this temporal constraint.
     */
    @Override
    public void deleteConstraintEndJob(final Context context, final String edgeId, final int index) {
        deleteScheduledJob(context, endJobId(edgeId, index));
    }

    /**
     * Schedule the provided {@code schedulerDispatchState} with the provided {@code scheduledJobId}.
     *
     * @param context The context.
     * @param scheduledJobId the id at which to schedule the job.
     * @param schedulerDispatchState the state used to dispatch the scheduled execution.
     */
    private void scheduleJob(final Context context, final String scheduledJobId,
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
    private void deleteScheduledJob(final Context context, final String scheduledJobId) {
        // NotFoundException must be caught before ResourceException because it is a subclass.
        // Reversing the order makes the first catch unreachable and fails compilation.
        try {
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
            logger.error("Exception caught deleting scheduled temporal constraints enforcement job {}.",
                    scheduledJobId, e);
        }
    }

    /**
     * Get the ID of the start job.
     *
     * @param edgeId the id of the edge.
     * @param index the index of the temporal constraint on the edge.
     * @return the ID of the start job.
     */
    private String startJobId(final String edgeId, final int index) {
        // For example, edgeId "e1" and index 0 give "e1-temporalConstraint-0-start". The same
        // arguments must be used on delete to hit the same job.
        return edgeId + TEMPORAL_CONSTRAINT + index + START;
    }

    /**
     * Get the ID of the end job.
     *
     * @param edgeId the id of the edge.
     * @param index the index of the temporal constraint on the edge.
     * @return the ID of the end job.
     */
    private String endJobId(final String edgeId, final int index) {
        return edgeId + TEMPORAL_CONSTRAINT + index + END;
    }

    /**
     * Get the scheduled job dispatch state.  This is the state provided to the scheduler used to store and target the
     * details necessary to re-enqueue the edge for an iteration of the traversal.
     *
     * @param invokeContext the state used to invoke the service when the job is dispatched.
     * @param startTime the start time at which to dispatch.
     * @return the state the scheduler should treat as the execution context.
     */
    private JsonValue getSchedulerDispatchState(final JsonValue invokeContext, final String startTime) {

        /* Set up the job to invoke the EdgeTemporalConstraintsScheduledService. */
        return json(object(
                field("invokeContext", invokeContext.asMap()),
                field("enabled", true),
                field("persisted", true),
                field("concurrentExecution", false),
                field("type", "simple"),
                field("repeatCount", 0),
                field("startTime", startTime),
                field("invokeService", "EdgeTemporalConstraintsScheduledService")
        ));
    }

    /**
     * Get the state required by the {@link EdgeTraversalQueueService} to enqueue an edge traversal.
     *
     * @param originVertexPath the path to the start of the edge to enqueue.
     * @param originEdgeContainer the name of the field in the origin vertex which contains the edge to enqueue.
     * @param referencedVertexPath the path to the target of the edge to enqueue.
     * @param referencedEdgeContainer the name of the field in the referenced vertex which contains the edge to enqueue.
     * @return the state used to invoke the scheduled job.
     */
    private JsonValue getSchedulerInvokeContext(
            final String originVertexPath, final String originEdgeContainer,
            final String referencedVertexPath, final String referencedEdgeContainer) {

        // The subclass decides how many traversal entries go into the job: one for unidirectional,
        // two for bidirectional.
        final JsonValue edgesToEnqueue = this.getEdgeSignalledInvocationState(
                originVertexPath, originEdgeContainer, referencedVertexPath, referencedEdgeContainer);

        // This map becomes the job's invokeContext. asList unwraps the JSON array so it can be
        // embedded as a plain list under traversalState.
        final JsonValue invokeState = json(object(
                field(TRAVERSAL_STATE, edgesToEnqueue.asList()),
                field("action", RelationshipNotificationAction.relationshipNotification.name())
        ));

        return invokeState;
    }

    /**
     * Get the state required by the {@link EdgeTraversalQueueService} to enqueue an edge traversal.
     *
     * @param originVertexPath the path to the start of the edge to enqueue.
     * @param originEdgeContainer the name of the field in the origin vertex which contains the edge to enqueue.
     * @param referencedVertexPath the path to the target of the edge to enqueue.
     * @param referencedEdgeContainer the name of the field in the referenced vertex which contains the edge to enqueue.
     * @return the state used to invoke the scheduled job.
     */
    abstract JsonValue getEdgeSignalledInvocationState(final String originVertexPath,
            final String originEdgeContainer, final String referencedVertexPath, final String referencedEdgeContainer);
}
