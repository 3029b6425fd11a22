/*
 * Lambda-friendly synchronous contract: it takes an object and an accepted-terms value and returns
 * a JSON value.
 */
package org.braledex.openidm.meta;

import org.braledex.json.JsonValue;

@FunctionalInterface
public interface SetTermsAndConditionsAcceptedBehavior {
    JsonValue setTermsAndConditions(JsonValue object, JsonValue termsAccepted);
}
