package org.braledex.openidm.relationship;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;
import org.braledex.util.Function;

/**
 * Computes the conditional grants of a grantor (an object with a condition field) when it is created or
 * updated: its relationship field holds, beside its direct relationships, one conditional relationship to each
 * grantee that meets its condition.
 */
public interface ConditionalRelationshipGrantorProcessor {

    /**
     * With no conditional grantees in the schema, the functions return the value unchanged.
     */
    Function<JsonValue, JsonValue, ResourceException> conditionalRelationshipGrantorCreated(Context context);

    /**
     * oldValue lets the update skip work when the condition field has not changed.
     */
    Function<JsonValue, JsonValue, ResourceException> conditionalRelationshipGrantorUpdated(Context context,
            String id, JsonValue oldValue);
}
