package org.braledex.openidm.selfservice.impl;

import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.jsonstore.JsonStoreService;
import org.braledex.selfservice.stages.email.EmailVerificationWhitelist;
import org.braledex.services.context.Context;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Implementation of {@link EmailVerificationWhitelist} that stores whitelist
 * tokens using a JsonStore using OSGi.
 *
 */
@Component(
        name = JsonStoreEmailVerificationWhitelist.PID
)
public class JsonStoreEmailVerificationWhitelist implements EmailVerificationWhitelist {

    /** OSGi service PID. */
    static final String PID = "org.braledex.openidm.selfservice.emailwhitelist";

    /** used to store an arbitrary value as an empty JSON Object. */
    private static final JsonValue DUMMY_OBJECT = JsonValue.json(JsonValue.object());

    @Reference
    private JsonStoreService jsonStoreService;

    @Override
    public void add(Context context, String tokenId) {
        // These overrides declare no checked exceptions, so a ResourceException is rethrown as the
        // unchecked JsonValueException.
        try {
            // store token ID using a dummy value for quick indexed retrieval
            jsonStoreService.put(tokenId, DUMMY_OBJECT);
        } catch (ResourceException e) {
            throw new JsonValueException(DUMMY_OBJECT, "Unable to store email token", e);
        }
    }

    @Override
    public boolean validateAndRemove(Context context, String tokenId) {
        try {
            // Only the presence of the token matters. The stored dummy value is never inspected.
            return jsonStoreService.getAndRemove(tokenId).isPresent();
        } catch (ResourceException e) {
            throw new JsonValueException(DUMMY_OBJECT, "Unable to validate/remove email token", e);
        }
    }
}
