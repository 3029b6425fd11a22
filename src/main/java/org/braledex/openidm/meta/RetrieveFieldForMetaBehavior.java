/*
 * Lambda-friendly supplier of an optional JSON pointer that takes no input, so it cannot vary per
 * object.
 */
package org.braledex.openidm.meta;

import java.util.Optional;

import org.braledex.json.JsonPointer;

@FunctionalInterface
public interface RetrieveFieldForMetaBehavior {
    Optional<JsonPointer> getField();
}
