/*
 * Lambda-friendly hook on a schema value; its void return leaves only the argument to act on.
 */
package org.braledex.openidm.meta;

import org.braledex.json.JsonValue;

@FunctionalInterface
public interface ManagedObjectSchemaAugmentationBehavior {
    void augmentSchema(JsonValue schema);
}
