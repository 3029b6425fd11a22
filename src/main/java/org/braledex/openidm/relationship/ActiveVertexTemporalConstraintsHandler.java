package org.braledex.openidm.relationship;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.metrics.MetricsCollector;
import org.braledex.openidm.util.DateUtil;
import org.braledex.services.context.Context;

/**
 * Handles the actions that should take place to a managed object on a reference start or end date. This handles the
 * behavior of a managed object whose start and end date corresponds directly to the current managed object being
 * updated or created. This is an outbound relationship meaning it relates to the values inside the object's temporal
 * constraint field, and not some arbitrary relationship value for another object.
 */
public class ActiveVertexTemporalConstraintsHandler extends AbstractTemporalConstraintsHandler {

    private final String temporalConstraintsField;
    private final List<JsonPointer> originRelationshipFields;
    private final ResourcePath managedObjectResourceCollection;
    private final VertexTemporalConstraintsEnforcementScheduler constraintScheduler;

    public ActiveVertexTemporalConstraintsHandler(String temporalConstraintsField,
            List<JsonPointer> originRelationshipFields,
            ResourcePath managedObjectResourceCollection,
            VertexTemporalConstraintsEnforcementScheduler constraintScheduler,
            DateUtil dateUtil,
            MetricsCollector metricsCollector) {
        // The handler is registered under the "object" label for the shared temporal constraint
        // handling.
        super(metricsCollector, "object", dateUtil);

        this.temporalConstraintsField = temporalConstraintsField;
        this.originRelationshipFields = originRelationshipFields;
        this.managedObjectResourceCollection = managedObjectResourceCollection;
        this.constraintScheduler = constraintScheduler;
    }

    @Override
    void scheduleJobForConstraints(Context context, JsonValue vertexState, String originVertexPath) {
        // The index is shared across all constraints and all origin relationship fields, so each
        // (constraint, field) pair gets a distinct value: with 2 constraints and 3 fields it runs
        // 0 to 5. It is bumped for every pair, even when neither job is scheduled, so the
        // numbering depends only on list order.
        final AtomicInteger ndx = new AtomicInteger(0);
        getTemporalConstraints(vertexState).stream()
                .forEach(constraint -> originRelationshipFields.stream()
                        .forEach(
                                originRelationshipField -> {
                                    if (isStartDateAfterNow(constraint)) {
                                        constraintScheduler.scheduleJobConstraintStart(
                                                context,
                                                originVertexPath,
                                                originRelationshipField.leaf(),
                                                getStartDateStringExpression(constraint),
                                                ndx.get());
                                    }

                                    if (isEndDateAfterNow(constraint)) {
                                        constraintScheduler.scheduleJobConstraintEnd(
                                                context,
                                                originVertexPath,
                                                originRelationshipField.leaf(),
                                                getEndDateStringExpression(constraint),
                                                ndx.get());
                                    }

                                    // Incremented whether or not a job was scheduled, which keeps
                                    // the index for a given pair stable between scheduling and
                                    // deletion.
                                    ndx.incrementAndGet();
                                })
                );
    }

    @Override
    void deleteScheduledJobForConstraints(Context context, JsonValue vertexState) {
        // The index must be counted exactly as in scheduleJobForConstraints, in the same
        // constraint and field order, or the jobs deleted will not be the ones that were
        // scheduled.
        final AtomicInteger ndx = new AtomicInteger(0);
        getTemporalConstraints(vertexState).stream()
                .forEach(constraint -> originRelationshipFields.stream()
                        .forEach(
                                originRelationshipField -> {
                                    // A job is deleted only when its date is still in the future;
                                    // past dates are skipped here just as they were skipped when
                                    // scheduling.
                                    if (isStartDateAfterNow(constraint)) {
                                        constraintScheduler.deleteConstraintStartJob(
                                                context,
                                                vertexPath(vertexState),
                                                originRelationshipField.leaf(),
                                                ndx.get());
                                    }

                                    if (isEndDateAfterNow(constraint)) {
                                        constraintScheduler.deleteConstraintEndJob(
                                                context,
                                                vertexPath(vertexState),
                                                originRelationshipField.leaf(),
                                                ndx.get());
                                    }

                                    ndx.incrementAndGet();
                                })
                );
    }

    /**
     * Builds the object path from the collection and the object's id; required() makes this throw
     * when the state carries no id.
     */
    private String vertexPath(JsonValue vertexState) {
        return managedObjectResourceCollection.concat(vertexState.get(ResourceResponse.FIELD_CONTENT_ID).required()
                .asString()).toString();
    }

    @Override
    JsonValue getTemporalConstraints(JsonValue vertexState) {
        // In the case the temporal constraints does not actually exist, this is an external vertex,
        // meaning all its edges are inbound to itself and therefore we can assume that no outbound
        // temporal constraints exist.
        return vertexState.get(temporalConstraintsField).defaultTo(Collections.emptyList());
    }

}
