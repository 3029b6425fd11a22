package org.braledex.openidm.relationship;

import java.util.Set;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourcePath;

/**
 * Decides whether a change of a vertex is signalled across one of its edges.
 */
public interface SignalPropagationCalculator {
    /**
     * @param originCollection the collection of the changed vertex, such as {@code managed/user}
     * @param edgeState the edge, in the managed format
     * @param changedFields the fields of the vertex that changed
     * @return whether the vertex at the other end is to be notified
     */
    boolean shouldPropagateSignal(ResourcePath originCollection, JsonValue edgeState, Set<JsonPointer> changedFields);
}
