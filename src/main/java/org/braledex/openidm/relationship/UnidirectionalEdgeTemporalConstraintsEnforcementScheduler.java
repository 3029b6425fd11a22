/*
 * Supplies, for the shared scheduling in its base class, the invocation state for a unidirectional
 * edge: a one-element JSON array that names the origin and target vertex paths and relationship
 * fields of the signal.
 */
package org.braledex.openidm.relationship;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import org.braledex.json.JsonValue;

/**
 * Responsible for temporal constraint scheduled triggers for unidirectional edges only
 */
class UnidirectionalEdgeTemporalConstraintsEnforcementScheduler extends AbstractEdgeTemporalConstraintsEnforcementScheduler {

    UnidirectionalEdgeTemporalConstraintsEnforcementScheduler(TemporalConstraintSchedulerUtils schedulerUtils) {
        super(schedulerUtils);
    }

    @Override
    JsonValue getEdgeSignalledInvocationState(String originVertexPath,
                                              String originVertexEdgeContainerName,
                                              String referencedVertexPath,
                                              String referencedVertexEdgeContainerName) {
        // Origin and target are swapped, so the signal runs from the referenced vertex back to the
        // origin: origin "A" with referenced "B" gives originVertexPath "B" and targetVertexPath
        // "A".
        return json(array(object(
            field("originVertexPath", referencedVertexPath),
            field("originRelationshipField", referencedVertexEdgeContainerName),
            field("targetVertexPath", originVertexPath),
            field("targetRelationshipField", originVertexEdgeContainerName)
        )));
    }
}
