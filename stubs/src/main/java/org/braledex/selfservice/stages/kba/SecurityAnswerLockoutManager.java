// Stand-in for the maker's library org.braledex.selfservice: only the members this program calls.
package org.braledex.selfservice.stages.kba;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;

/**
 * Locks users out of security-answer verification after too many wrong answers.
 */
public interface SecurityAnswerLockoutManager {

    /**
     * Rejects a user who may not try again.
     *
     * @param context the request context
     * @param user the user object
     * @throws ResourceException if the user is locked out
     */
    void validateUserLockout(Context context, JsonValue user) throws ResourceException;

    /**
     * Records a wrong answer.
     *
     * @param context the request context
     * @param user the user object
     * @param identityServiceUrl where the user objects live (such as {@code managed/user})
     * @throws ResourceException if the failure cannot be recorded
     */
    void handleSecurityAnswerMatchFailure(Context context, JsonValue user, String identityServiceUrl)
            throws ResourceException;
}
