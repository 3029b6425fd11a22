package org.braledex.openidm.relationship;

import java.util.Collections;

import org.braledex.json.JsonValue;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.util.DateUtil;
import org.braledex.services.context.Context;

/**
 * A {@link TemporalConstraintsHandler} that using relationship field definition attributes schedules and deletes
 * the jobs to enforce the active edge temporal constraints. Jobs are scheduled or deleted when an edge is created,
 * updated or deleted.
 */
class ActiveEdgeTemporalConstraintsHandler extends AbstractTemporalConstraintsHandler {

    /** Edge temporal constraints scheduled enforcement scheduler. */
    private final EdgeTemporalConstraintsEnforcementScheduler enforcementScheduler;

    /** Origin vertex edge container name. */
    private final String originVertexEdgeContainerName;

    /** Referenced vertex edge container name. */
    private final String referencedVertexEdgeContainerName;

    /**
     * Creates a new temporal constraints handler for edges.
     *
     * @param relationshipField managed object relationship field
     * @param enforcementScheduler edge temporal constraints scheduled enforcement scheduler, not null
     * @param dateUtil date utility to parse duration and ISO8601 date/time representations
     * @param metricsCollector metrics collector, not null
     */
    ActiveEdgeTemporalConstraintsHandler(SchemaField relationshipField,
            EdgeTemporalConstraintsEnforcementScheduler enforcementScheduler, DateUtil dateUtil,
            MetricsCollector metricsCollector) {
        // Edge metrics are registered under the "relationship" id.
        super(metricsCollector, "relationship", dateUtil);
        this.enforcementScheduler = enforcementScheduler;
        originVertexEdgeContainerName = relationshipField.getName();
        if (relationshipField.hasReverseRelationship()) {
            referencedVertexEdgeContainerName = relationshipField.getReversePropertyName();
        } else {
            // Without a reverse property, "/" stands in as the referenced edge container name.
            referencedVertexEdgeContainerName = "/";
        }
    }

    @Override
    void scheduleJobForConstraints(Context context, JsonValue edgeState, String originVertexPath) {
        // The position in the constraints list forms part of each job id, so reordering
        // constraints changes which ids are used.
        int ndx = 0;
        String referencedVertexPath = edgeState.get("_ref").required().asString();
        String edgeId = edgeState.get(EdgeInternals.FIELD_ID).required().asString();
        for (JsonValue constraint : getTemporalConstraints(edgeState)) {
            // Boundaries already in the past get no job. A constraint that has started but not yet
            // ended still schedules its end job.
            if (isStartDateAfterNow(constraint)) {
                enforcementScheduler.scheduleJobConstraintStart(context, edgeId, originVertexPath,
                        originVertexEdgeContainerName, referencedVertexPath, referencedVertexEdgeContainerName,
                        getStartDateStringExpression(constraint), ndx);
            }
            // This is checked independently of the start boundary, so a constraint can schedule
            // zero, one or two jobs.
            if (isEndDateAfterNow(constraint)) {
                enforcementScheduler.scheduleJobConstraintEnd(context, edgeId, originVertexPath,
                        originVertexEdgeContainerName, referencedVertexPath, referencedVertexEdgeContainerName,
                        getEndDateStringExpression(constraint), ndx);
            }
            // Incremented for every constraint, including those that scheduled nothing, so indexes
            // match list positions.
            ndx++;
        }
    }

    @Override
    void deleteScheduledJobForConstraints(Context context, JsonValue edgeState) {
        int ndx = 0;
        String edgeId = edgeState.get(EdgeInternals.FIELD_ID).required().asString();
        for (JsonValue constraint : getTemporalConstraints(edgeState)) {
            // Applies the same past-boundary tests as scheduling, so it targets only the jobs that
            // could have been created; a boundary that passed in between is not deleted.
            if (isStartDateAfterNow(constraint)) {
                enforcementScheduler.deleteConstraintStartJob(context, edgeId, ndx);
            }
            if (isEndDateAfterNow(constraint)) {
                enforcementScheduler.deleteConstraintEndJob(context, edgeId, ndx);
            }
            ndx++;
        }
    }

    @Override
    JsonValue getTemporalConstraints(JsonValue edgeState) {
        // A missing "_refProperties" or "temporalConstraints" yields an empty list, never null.
        return edgeState
                .get("_refProperties")
                .get("temporalConstraints")
                .defaultTo(Collections.emptyList());
    }
}
