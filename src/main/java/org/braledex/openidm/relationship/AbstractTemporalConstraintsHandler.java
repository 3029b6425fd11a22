package org.braledex.openidm.relationship;

import java.time.LocalDateTime;
import java.util.function.Function;

import org.braledex.json.JsonPatch;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.metrics.Name;
import org.braledex.openidm.util.DateUtil;
import org.braledex.services.context.Context;
import org.braledex.util.Action;
import org.braledex.util.promise.ResultHandler;

/**
 * Abstract implementation of a {@link TemporalConstraintsHandler} for both edges and vertices.
 */
abstract class AbstractTemporalConstraintsHandler implements TemporalConstraintsHandler {

    private final MetricsCollector metricsCollector;
    private final String vertexOrEdgeMetricsId;
    private final DateUtil dateUtil;

    /**
     * Creates a new temporal constraints handler for a vertex or an edge.
     *
     * @param metricsCollector metrics collector, not null
     * @param vertexOrEdgeMetricsId used to register the vertex or edge metrics, not null
     * @param dateUtil date utility
     */
    protected AbstractTemporalConstraintsHandler(MetricsCollector metricsCollector, String vertexOrEdgeMetricsId,
            DateUtil dateUtil) {
        this.metricsCollector = metricsCollector;
        this.vertexOrEdgeMetricsId = vertexOrEdgeMetricsId;
        this.dateUtil = dateUtil;
    }

    @Override
    public ResultHandler<ResourceResponse> handleTemporalConstraintsOnCreate(final Context context,
            final Function<String, ResourcePath> originVertexPathFunction) {
        // Returns a handler run after the create succeeds. The job is scheduled against the
        // created resource's id, and the work is timed under a create-specific metric name.
        return createResponse -> metricsCollector.time(Name.name("managed", vertexOrEdgeMetricsId,
                "handle-temporal-constraints-on-create"), (Action) () -> {
            JsonValue edgeState = createResponse.getContent();
            // Edges without constraints schedule nothing, so plain relationships have no scheduler
            // overhead.
            if (hasTemporalConstraints(edgeState)) {
                scheduleJobForConstraints(context, edgeState,
                        originVertexPathFunction.apply(createResponse.getId()).toString());
            }
        });
    }

    @Override
    public ResultHandler<ResourceResponse> handleTemporalConstraintsOnDelete(final Context context) {
        return deleteResponse -> metricsCollector.time(Name.name("managed", vertexOrEdgeMetricsId,
                "handle-temporal-constraints-on-delete"), (Action) () -> {
            JsonValue edgeState = deleteResponse.getContent();
            // Deletion uses the deleted state's constraints, which the response content must carry
            // for jobs to be found.
            if (hasTemporalConstraints(edgeState)) {
                deleteScheduledJobForConstraints(context, edgeState);
            }
        });
    }

    @Override
    public ResultHandler<ResourceResponse> handleTemporalConstraintsOnUpdate(final Context context,
            final Function<String, ResourcePath> originVertexPathFunction, final JsonValue preUpdateEdgeState) {
        return updateResponse -> metricsCollector.time(Name.name("managed", vertexOrEdgeMetricsId,
                "handle-temporal-constraints-on-update"), (Action) () -> {
            JsonValue updatedEdgeState = updateResponse.getContent();
            // Unchanged constraints skip rescheduling. Otherwise the old jobs go first, because
            // the new ones may reuse the same edge id and index ids.
            if (temporalConstraintsModified(preUpdateEdgeState, updatedEdgeState)) {
                // Deletion is driven by the pre-update state, since the constraint indexes of
                // existing jobs came from it.
                deleteScheduledJobForConstraints(context, preUpdateEdgeState);
                scheduleJobForConstraints(context, updatedEdgeState,
                        originVertexPathFunction.apply(updateResponse.getId()).toString());
            }
        });
    }

    /**
     * Schedules the enforcement of a temporal constraint for an edge or a vertex. Subclasses must implement this
     * method to schedule a job that when invoked by the scheduler executes actions that enforces the temporal
     * constraint.
     *
     * @param context invocation context, not null
     * @param edgeOrVertexState current edge or vertex, not null
     * @param edgeOrVertexPath resource path of the edge or vertex, not null
     */
    abstract void scheduleJobForConstraints(Context context, JsonValue edgeOrVertexState, String edgeOrVertexPath);

    /**
     * Deletes the scheduled jobs that enforce the temporal constraints of an edge or vertex.
     *
     * @param context invocation context, not null
     * @param edgeOrVertexState current edge or vertex, not null
     */
    abstract void deleteScheduledJobForConstraints(Context context, JsonValue edgeOrVertexState);

    /**
     * Returns whether the edge or vertex start date is after the current instant.
     *
     * @param edgeOrVertexConstraint edge or vertex temporal constraint, not null
     * @return whether the edge or vertex start date is after the current instant
     * @throws NullPointerException if the edge or vertex constraint is null
     */
    boolean isStartDateAfterNow(JsonValue edgeOrVertexConstraint) {
        // The constraint's "duration" is required and is an interval string; a constraint without
        // it throws instead of being skipped.
        String duration = edgeOrVertexConstraint.get("duration").required().asString();
        return dateUtil.isAfterNow(dateUtil.getStartOfInterval(duration));
    }

    /**
     * Returns whether the edge or vertex end date is after the current instant.
     *
     * @param edgeOrVertexConstraint edge or vertex temporal constraint, not null
     * @return whether the edge or vertex end date is after the current instant
     * @throws NullPointerException if the edge or vertex constraint is null
     */
    boolean isEndDateAfterNow(JsonValue edgeOrVertexConstraint) {
        String duration = edgeOrVertexConstraint.get("duration").required().asString();
        return dateUtil.isAfterNow(dateUtil.getEndOfInterval(duration));
    }

    /**
     * Converts a boundary to the UTC string form that the scheduler expects as the trigger time.
     */
    private String getTimeStringExpression(LocalDateTime startOrEndTime) {
        return dateUtil.formatDateTimeUTC(dateUtil.toDate(startOrEndTime));
    }

    /**
     * Returns the start interval boundary in UTC.
     *
     * @param edgeOrVertexConstraint edge or vertex temporal constraint, not null
     * @return the start interval boundary in UTC
     * @throws NullPointerException if the edge or vertex constraint is null
     */
    String getStartDateStringExpression(JsonValue edgeOrVertexConstraint) {
        String duration = edgeOrVertexConstraint.get("duration").required().asString();
        return getTimeStringExpression(dateUtil.getStartOfInterval(duration));
    }

    /**
     * Returns the end interval boundary in UTC.
     *
     * @param edgeOrVertexConstraint edge or vertex temporal constraint, not null
     * @return the end interval boundary in UTC
     * @throws NullPointerException if the edge or vertex constraint is null
     */
    String getEndDateStringExpression(JsonValue edgeOrVertexConstraint) {
        String duration = edgeOrVertexConstraint.get("duration").required().asString();
        return getTimeStringExpression(dateUtil.getEndOfInterval(duration));
    }

    /**
     * Returns the current edge or vertex temporal constraints.
     *
     * @param edgeOrVertexState current edge or vertex, not null
     * @return the edge or vertex temporal constraints
     * @throws NullPointerException if the edge or vertex state is null
     */
    abstract JsonValue getTemporalConstraints(JsonValue edgeOrVertexState);

    /**
     * Returns whether the edge or vertex has temporal constraints.
     *
     * @param edgeOrVertexState current edge or vertex, not null
     * @return whether the edge or vertex has temporal constraints
     * @throws NullPointerException if the edge or vertex state is null
     */
    boolean hasTemporalConstraints(JsonValue edgeOrVertexState) {
        // A state with no constraints field counts as having none only if the subclass defaults it
        // to an empty list.
        return !getTemporalConstraints(edgeOrVertexState).asList().isEmpty();
    }

    /**
     * Returns whether the edge or vertex temporal constraints have changed during an update.
     *
     * @param preUpdateEdgeOrVertexState edge or vertex state before update, not null
     * @param updatedEdgeOrVertexState  edge or vertex state after update, not null
     * @return whether the edge or vertex constraints have changed during an update
     * @throws NullPointerException if any of the edge or vertex states is null
     */
    boolean temporalConstraintsModified(JsonValue preUpdateEdgeOrVertexState, JsonValue updatedEdgeOrVertexState) {
        // Uses a structural JSON comparison, so only a change in content, including reordering,
        // counts as a modification.
        return !JsonPatch.isEqual(getTemporalConstraints(preUpdateEdgeOrVertexState),
                getTemporalConstraints(updatedEdgeOrVertexState));
    }
}
