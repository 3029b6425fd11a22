/*
 * Declares the step type that the augmentation filter chains together: each step gets the edge
 * state, the request context and the origin resource context.
 */
package org.braledex.openidm.relationship.impl.augmentation;

import org.braledex.json.JsonValue;
import org.braledex.openidm.context.OriginResourceContext;
import org.braledex.services.context.Context;

@FunctionalInterface
interface EdgeAugmentationResponsibility {
    void process(JsonValue repoEdgeState,
                 Context context,
                 OriginResourceContext originResourceContext);
}
