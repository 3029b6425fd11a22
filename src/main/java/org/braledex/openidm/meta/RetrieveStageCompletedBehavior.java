/*
 * Lambda-friendly test of whether an object has completed the named stage, answering with a plain
 * boolean.
 */
package org.braledex.openidm.meta;

import org.braledex.json.JsonValue;

@FunctionalInterface
public interface RetrieveStageCompletedBehavior {
    boolean isStageComplete(JsonValue object, String stage);
}
