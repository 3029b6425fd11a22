/*
 * Lambda-friendly reader of accepted terms from an object, giving an Optional result.
 */
package org.braledex.openidm.meta;

import java.util.Optional;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;

@FunctionalInterface
public interface RetrieveTermsAndConditionsAcceptedBehavior {
    String TERMS_ACCEPTED = "termsAccepted";
    /**
     * Built from the constant above, this pointer addresses the top-level termsAccepted field.
     */
    JsonPointer TERMS_ACCEPTED_PTR = JsonPointer.ptr(TERMS_ACCEPTED);

    Optional<JsonValue> retrieveTermsAndConditions(JsonValue object);
}
