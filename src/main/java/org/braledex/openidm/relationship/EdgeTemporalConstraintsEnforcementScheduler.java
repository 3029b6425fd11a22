package org.braledex.openidm.relationship;

import org.braledex.services.context.Context;

/**
 * Manages scheduling and deleting start and end jobs for temporal constraints of an {@link RelationshipConstants.EdgeDefinition} via the {@link
 * EdgeTraversalQueueService}.
 *
 *
 */
interface EdgeTemporalConstraintsEnforcementScheduler {

    /**
     * Schedule an {@link EdgeTemporalConstraintsScheduledService#START} job for the provided edge temporal constraint.
     *
     * @param context the context to use for invocation (propagate the current context).
     * @param edgeId the edge ID.
     * @param originVertexPath the vertex path for the origin of the edge.
     * @param originEdgeContainer the field name containing the edge.
     * @param referencedVertexPath the vertex path for the referenced vertex of the edge.
     * @param referencedEdgeContainer the field name containing the edge in the referenced vertex.
     * @param startTime the job start time.
     * @param index the index of the temporal constraint.
     */
    void scheduleJobConstraintStart(
            Context context, String edgeId, String originVertexPath, String originEdgeContainer,
            String referencedVertexPath, String referencedEdgeContainer, String startTime, int index);

    /**
     * Schedule an {@link EdgeTemporalConstraintsScheduledService#END} job for the provided edge temporal constraint.
     *
     * @param context the context to use for invocation (propagate the current context).
     * @param edgeId the edge ID.
     * @param originVertexPath the vertex path for the origin of the edge.
     * @param originEdgeContainer the field name containing the edge.
     * @param referencedVertexPath the vertex path for the referenced vertex of the edge.
     * @param referencedEdgeContainer the field name containing the edge in the referenced vertex.
     * @param endTime the job end time.
     * @param index the index of the temporal constraint.
     */
    void scheduleJobConstraintEnd(
            Context context, String edgeId, String originVertexPath, String originEdgeContainer,
            String referencedVertexPath, String referencedEdgeContainer, String endTime, int index);

    /**
     * Delete the {@link EdgeTemporalConstraintsScheduledService#START} job for the provided edge temporal constraint.
     *
     * @param context the context to use for invocation (propagate the current context).
     * @param edgeId the edge ID.
     * @param index the index of the temporal constraint.
     */
    void deleteConstraintStartJob(Context context, String edgeId, int index);

    /**
     * Delete the {@link EdgeTemporalConstraintsScheduledService#END} job for the provided edge temporal constraint.
     *
     * @param context the context to use for invocation (propagate the current context).
     * @param edgeId the edge ID.
     * @param index the index of the temporal constraint.
     */
    void deleteConstraintEndJob(Context context, String edgeId, int index);
}
