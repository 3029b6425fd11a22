/*
 * Produces the invocation state used when a temporal constraint on an edge is enforced, listing
 * the edge once from each of its two ends. This lets the enforcement touch the relationship field
 * on both vertices.
 */
package org.braledex.openidm.relationship;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import org.braledex.json.JsonValue;

class BidirectionalEdgeTemporalConstraintsEnforcementScheduler
    extends AbstractEdgeTemporalConstraintsEnforcementScheduler {

    BidirectionalEdgeTemporalConstraintsEnforcementScheduler(TemporalConstraintSchedulerUtils schedulerUtils) {
        super(schedulerUtils);
    }

    @Override
    JsonValue getEdgeSignalledInvocationState(String originVertexPath, String originVertexEdgeContainerName,
            String referencedVertexPath, String referencedVertexEdgeContainerName) {
        // Both entries describe the same edge with origin and target swapped, and the referenced
        // side comes first. For origin managed/user/a with field roles and referenced
        // managed/role/b with field members, the first entry has origin managed/role/b members and
        // target managed/user/a roles. The second entry is the reverse.
        return json(
                array(
                    object(
                            field("originVertexPath", referencedVertexPath),
                            field("originRelationshipField",
                                    referencedVertexEdgeContainerName),
                            field("targetVertexPath", originVertexPath),
                            field("targetRelationshipField",
                                    originVertexEdgeContainerName)
                    ),
                    object(
                            field("originVertexPath", originVertexPath),
                            field("originRelationshipField",
                                    originVertexEdgeContainerName),
                            field("targetVertexPath", referencedVertexPath),
                            field("targetRelationshipField",
                                    referencedVertexEdgeContainerName)
                    )
                )
        );
    }
}
