/*
 * Lambda-friendly reader of a create date; the Optional lets it report no value without returning
 * null.
 */
package org.braledex.openidm.meta;

import java.util.Optional;

import org.braledex.json.JsonValue;

@FunctionalInterface
public interface RetrieveCreateDateBehavior {
    Optional<JsonValue> retrieveCreateDate(JsonValue object);
}
