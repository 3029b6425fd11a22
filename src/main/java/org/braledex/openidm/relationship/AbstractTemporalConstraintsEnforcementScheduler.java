package org.braledex.openidm.relationship;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.services.context.Context;

/**
 * Base scheduler that creates and deletes one-shot scheduler jobs for the start and end of each
 * edge temporal constraint. Subclasses decide which traversal directions a fired job re-enqueues.
 * Job ids are derived from the edge id and the constraint index, so a delete finds the job a
 * schedule call created without storing its id anywhere.
 */
abstract class AbstractTemporalConstraintsEnforcementScheduler implements EdgeTemporalConstraintsEnforcementScheduler {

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
    private final TemporalConstraintSchedulerUtils schedulerUtils;

    /**
     * Creates the scheduler.
     *
     * @param connectionFactory the connection factory, must not be {@code null}.
     */
    AbstractTemporalConstraintsEnforcementScheduler(ConnectionFactory connectionFactory) {
        // Not null-checked here. A connection is obtained from the factory on every schedule and
        // delete call.
        this.schedulerUtils = new TemporalConstraintSchedulerUtils(connectionFactory);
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
        schedulerUtils.scheduleJob(
                context,
                schedulerUtils.startJobId(edgeId, index),
                schedulerUtils.getSchedulerDispatchState(
                        getSchedulerInvokeContext(
                                originVertexPath, originEdgeContainer,
                                referencedVertexPath, referencedEdgeContainer
                        ),
                        startTime, "EdgeTemporalConstraintsScheduledService"));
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
        schedulerUtils.scheduleJob(
                context,
                schedulerUtils.endJobId(edgeId, index),
                schedulerUtils.getSchedulerDispatchState(
                        getSchedulerInvokeContext(
                                originVertexPath, originEdgeContainer,
                                referencedVertexPath, referencedEdgeContainer
                        ),
                        endTime, "EdgeTemporalConstraintsScheduledService"));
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
        schedulerUtils.deleteScheduledJob(context, schedulerUtils.startJobId(edgeId, index));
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
        schedulerUtils.deleteScheduledJob(context, schedulerUtils.endJobId(edgeId, index));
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
