package org.braledex.openidm.sync;

import java.util.Optional;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Responses;
import org.braledex.openidm.util.promise.Promises;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * A component that keeps the workforce account in a correct state when un-assigned.
 */
public interface AccountPreservation {

    /**
     * An empty account preservation implementation that never captures any preserved state.
     */
    AccountPreservation NO_OP_ACCOUNT_PRESERVATION = (context, sourceObject, targetObject, mappingName) ->
            Promises.newResultPromise(Optional.empty());

    /**
     * Captures preserved state from the source and target objects.
     *
     * @param context a context of the action
     * @param sourceObject the source object (normally workforce)
     * @param targetObject the target object (normally account)
     * @param mappingName the mapping name
     * @return a promise that will capture the preserved state, or an empty optional if no state should be preserved
     */
    Promise<Optional<PreservedAccount>, ResourceException> preserveAccountState(Context context, JsonValue sourceObject,
            JsonValue targetObject, String mappingName);

    /**
     * Deletes the previously captured account state identified by
     * {@code accountResourcePath}. This is to be called when the user no longer
     * relies on preserved state.
     *
     * @param context a context of the action
     * @param accountResourcePath path to the account
     * @return a promise for the deletion operation
     */
    default Promise<ResourceResponse, ResourceException> deletePreservedState(Context context,
            ResourcePath accountResourcePath) {
        // The default never deletes anything and only answers with an empty id, an empty revision
        // and null content.
        return Promises.newResultPromise(Responses.newResourceResponse("", "", JsonValue.json(null)));
    }
}
