/*
 * Lambda-friendly reader of a login count from an object, giving an Optional result.
 */
package org.braledex.openidm.meta;

import java.util.Optional;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;

@FunctionalInterface
public interface RetrieveLoginCountBehavior {
    String LOGIN_COUNT = "loginCount";
    /**
     * Built from the constant above, this pointer addresses the top-level loginCount field.
     */
    JsonPointer LOGIN_COUNT_PTR = JsonPointer.ptr(LOGIN_COUNT);

    Optional<JsonValue> retrieveLoginCount(JsonValue object);
}
