/*
 * Lambda-friendly contract taking a context, an object id and a stage name, returning nothing.
 */
package org.braledex.openidm.meta;

import org.braledex.services.context.Context;

@FunctionalInterface
public interface MarkStageCompletedBehavior {
    void markStageComplete(Context context, String id, String stage);
}
