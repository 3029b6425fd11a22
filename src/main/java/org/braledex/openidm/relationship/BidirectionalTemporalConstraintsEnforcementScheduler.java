package org.braledex.openidm.relationship;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ConnectionFactory;

/**
 * Scheduler whose jobs re-enqueue the edge in both directions when a constraint starts or ends.
 */
class BidirectionalTemporalConstraintsEnforcementScheduler
        extends AbstractTemporalConstraintsEnforcementScheduler {

    /**
     * Creates the scheduler.
     *
     * @param connectionFactory the connection factory, must not be {@code null}.
     */
    BidirectionalTemporalConstraintsEnforcementScheduler(final ConnectionFactory connectionFactory) {
        super(connectionFactory);
    }

    /**
     * Get the scheduled job invocation state.
     *
     * @param originVertexPath the path to the start of the edge to enqueue.
     * @param originVertexEdgeContainerName the name of the field in the origin vertex which contains the edge to enqueue.
     * @param referencedVertexPath the path to the target of the edge to enqueue.
     * @param referencedVertexEdgeContainerName the name of the field in the referenced vertex which contains the edge to
     *                                          enqueue.
     * @return the state used to invoke the scheduled job.
     */
    @Override
    JsonValue getEdgeSignalledInvocationState(final String originVertexPath,
            final String originVertexEdgeContainerName, final String referencedVertexPath,
            final String referencedVertexEdgeContainerName) {

        // First entry: from the referenced vertex back to the origin. Second entry: from the
        // origin to the referenced vertex. The first entry is identical to the single entry built
        // by the unidirectional scheduler.
        return json(
                array(
                        object(
                                field(ORIGIN_VERTEX_PATH, referencedVertexPath),
                                field(ORIGIN_EDGE_CONTAINER, referencedVertexEdgeContainerName),
                                field(TARGET_VERTEX_PATH, originVertexPath),
                                field(TARGET_EDGE_CONTAINER, originVertexEdgeContainerName)
                        ),
                        object(
                                field(ORIGIN_VERTEX_PATH, originVertexPath),
                                field(ORIGIN_EDGE_CONTAINER, originVertexEdgeContainerName),
                                field(TARGET_VERTEX_PATH, referencedVertexPath),
                                field(TARGET_EDGE_CONTAINER, referencedVertexEdgeContainerName)
                        )
                )
        );
    }
}
