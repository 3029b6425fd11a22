/*
 * Declares a single-method callback that receives a repository edge's state, its origin resource
 * collection, the request and relationship schema contexts, and a resource value.
 */
package org.braledex.openidm.relationship.impl.augmentation;

import org.braledex.json.JsonValue;
import org.braledex.openidm.repo.util.RelationshipSchemaContext;
import org.braledex.services.context.Context;

@FunctionalInterface
interface AugmentationResponsibility {
    void process(JsonValue repoEdgeState,
                 String originResourceCollection,
                 Context context, RelationshipSchemaContext relationshipSchemaContext,
                 JsonValue resource);
}
