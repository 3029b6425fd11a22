/*
 * Enforces a cap on failed security-answer checks by keeping a counter on the user object and
 * consulting the configured limit. validateUserLockout compares the counter read from the supplied
 * user JSON with the limit, and handleSecurityAnswerMatchFailure writes counter plus one back
 * through a patch on the internal router connection. A missing limit maps to the INFINITE_ATTEMPTS
 * sentinel, which turns off both the check and the counting, and a missing counter value reads as
 * 0.
 */
package org.braledex.openidm.selfservice.impl;

import java.util.Optional;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.PatchOperation;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.Requests;
import org.braledex.json.resource.ResourceException;
import org.braledex.selfservice.stages.kba.SecurityAnswerLockoutManager;
import org.braledex.services.context.Context;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * Manages KBA service providing lock out functionality by storing user's KBA failure attempts
 * to IDM Objects. By using missed attempts number and limit it knows if the user can verify
 * their security questions.
 *
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM SelfService Security Answer Lockout Manager")
@Component(
        name = IDMSecurityAnswerLockoutManager.PID
)
public class IDMSecurityAnswerLockoutManager implements SecurityAnswerLockoutManager {

    static final String PID = "org.braledex.openidm.selfservice.securityanswerlockout";
    /**
     * Sentinel for "no limit configured"; a configured limit equal to Integer.MAX_VALUE is treated
     * the same way.
     */
    private static final int INFINITE_ATTEMPTS = Integer.MAX_VALUE;

    private final ConnectionFactory connectionFactory;
    private final KbaConfiguration kbaConfiguration;

    /**
     * Creates the {@link IDMSecurityAnswerLockoutManager} instance.
     *
     * @param connectionFactory the connection factory
     * @param kbaConfiguration the {@link KbaConfiguration} (by reference)
     */
    @Activate
    public IDMSecurityAnswerLockoutManager(
            @org.osgi.service.component.annotations.Reference(
                    target = "(component.name=org.braledex.openidm.router.internal)")
            ConnectionFactory connectionFactory,
            @Reference KbaConfiguration kbaConfiguration) {
        this.connectionFactory = connectionFactory;
        this.kbaConfiguration = kbaConfiguration;
    }

    @Override
    public void validateUserLockout(final Context context, final JsonValue user) throws BadRequestException {

        int numberOfAttemptsAllowed = getNumberOfAttemptsAllowed();
        // Locked once stored attempts reach the limit: with a limit of 3, a user with 3 recorded
        // failures is rejected and one with 2 passes.
        if (numberOfAttemptsAllowed != INFINITE_ATTEMPTS && numberOfAttemptsAllowed <= getUserAttempts(user)) {
            throw  new BadRequestException(
                    "Security answer verification attempts exceeded, please contact administrator");
        }
    }

    @Override
    public void handleSecurityAnswerMatchFailure(final Context context, final JsonValue user,
            final String identityServiceUrl) throws ResourceException {

        final JsonPointer kbaAttemptsPropertyName = getKbaAttemptsPropertyName();
        // No patch is sent unless both a counter property and a limit are configured, so with no
        // limit failures are never recorded.
        if (kbaAttemptsPropertyName != null && getNumberOfAttemptsAllowed() != INFINITE_ATTEMPTS) {
            // The new count comes from the user JSON passed in, not from a fresh read of the
            // stored object: stored 2 becomes a patch setting 3.
            final int kbaAttempts = getUserAttempts(user);
            // Targets the user by its "_id" under the given identity service path.
            final PatchRequest request = Requests.newPatchRequest(identityServiceUrl, user.get("_id").asString())
                    .addPatchOperation(PatchOperation.add(kbaAttemptsPropertyName, kbaAttempts + 1));
            connectionFactory.getConnection().patch(context, request);
        }
    }

    private int getNumberOfAttemptsAllowed() {
        return kbaConfiguration.getKbaConfig()
                .getNumberOfAttemptsAllowed().orElse(INFINITE_ATTEMPTS);
    }

    private int getUserAttempts(final JsonValue user) {
        // Null pointer or missing value both give 0; a numeric value is used directly and a string
        // is parsed, so "2" yields 2 and a non-numeric string throws NumberFormatException.
        return Optional.ofNullable(getKbaAttemptsPropertyName())
                .map(kbaAttemptsPropertyName -> JsonValue.json(user.get(kbaAttemptsPropertyName))
                        .defaultTo(0)
                        .as(kbaAttempts ->
                                kbaAttempts.isNumber()
                                        ? kbaAttempts.asInteger()
                                        : Integer.parseInt(kbaAttempts.asString())))
                .orElse(0);
    }

    private JsonPointer getKbaAttemptsPropertyName() {
        return kbaConfiguration.getKbaConfig().getKbaAttemptsPropertyName();
    }

}
