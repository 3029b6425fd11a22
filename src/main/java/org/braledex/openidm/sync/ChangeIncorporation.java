package org.braledex.openidm.sync;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.Responses;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * This interface should be implemented by classes which
 * either ignore changes to accounts which this processor has previously sent via outbound synchronization or
 * perform onboarding actions on the identities affected by those changes
 */
public interface ChangeIncorporation {

    /**
     * Perform change incorporation. Incorporate the changes from the system account to the identity which owns the
     * system account. Note that the implementation of this interface will determine the actual work which
     * is to be performed.
     *
     * @param context the root request context.
     * @param systemAccountObjectId the system account id for which change incorporation should be performed. This
     * account should be one that was previously the destination of an outbound sync action originating from the
     * identity.
     * @return a promise containing the action response with status of the onboarding operation.
     */
    Promise<ActionResponse, ResourceException> incorporateChanges(Context context,
            String systemAccountObjectId);

    /**
     * Resolves at once with {"status": "NO_OP"}. It ignores both arguments and never fails.
     */
    ChangeIncorporation NO_OP_CHANGE_INCORPORATION = (context, systemAccountObjectId) -> Promises.newResultPromise(
            Responses.newActionResponse(JsonValue.json(JsonValue.object(JsonValue.field("status", "NO_OP")))));
}
