package org.braledex.openidm.relationship;

import java.util.Set;
import java.util.function.BiConsumer;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;
import org.braledex.util.Function;

/**
 * Computes the conditionally granted relationships of a grantee (an object whose relationship field is filled
 * by the grantors whose condition it meets) when it is created, updated, or signalled.
 */
public interface ConditionalRelationshipGranteeProcessor {

    /**
     * Each method returns a function over the grantee's JSON value that may fail with a
     * ResourceException.
     */
    Function<JsonValue, JsonValue, ResourceException> conditionalRelationshipGranteeCreated(
            ConditionalGrantorContext context);

    Function<JsonValue, JsonValue, ResourceException> conditionalRelationshipGranteeUpdated(
            ConditionalGrantorContext context, String granteeId,
            BiConsumer<JsonPointer, Object> relationshipStateConsumer);

    /**
     * This is the only method that takes a plain Context rather than a ConditionalGrantorContext.
     */
    Function<JsonValue, JsonValue, ResourceException> conditionalRelationshipGranteeUpdatedOnSignalReceipt(
            Context context, String granteeId, Set<JsonPointer> propertiesToMatch,
            BiConsumer<JsonPointer, Object> relationshipStateConsumer);

    Function<JsonValue, JsonValue, ResourceException> conditionalRelationshipGranteeUpdatedInProcessing(
            ConditionalGrantorContext context, Set<JsonPointer> propertiesToMatch);
}
