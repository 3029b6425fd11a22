package org.braledex.openidm.sync;

import java.util.Optional;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.util.promise.Promises;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Handles "override" assignments during reconciliation, possibly updating the link object for a reconciled
 * object.
 */
@FunctionalInterface
public interface OverrideAssignmentProcessor {

    /**
     * An implementation of the {@link OverrideAssignmentProcessor} that does nothing and always resolves to
     * {@link Optional#empty()}.
     */
    OverrideAssignmentProcessor NO_OP_OVERRIDE_ASSIGNMENT_PROCESSOR =
            (context, sourceObject, targetObject, linkObject) -> Promises.newResultPromise(Optional.empty());

    /**
     * Possibly performs an update on the provided {@code linkObject} to reflect the override assignments.
     *
     * @param context the request context.
     * @param sourceObject the source object.
     * @param targetObject the target object.
     * @param linkObject the link object.
     * @return a {@code Promise} that resolves to {@link Optional#empty()} if nothing was updated, or an
     *         {@code Optional} containing the {@link ResourceResponse} of the update.
     */
    Promise<Optional<ResourceResponse>, ResourceException> possiblyUpdateOverrideAssignment(Context context,
            JsonValue sourceObject, JsonValue targetObject, JsonValue linkObject);

}
