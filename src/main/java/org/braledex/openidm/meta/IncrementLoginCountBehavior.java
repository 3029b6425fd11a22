/*
 * Single-method contract, usable as a lambda, keyed by an object id within a request context.
 */
package org.braledex.openidm.meta;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

@FunctionalInterface
public interface IncrementLoginCountBehavior {
    /**
     * The promise settles with a JSON value or fails with a resource exception.
     */
    Promise<JsonValue, ResourceException> incrementLoginCount(Context context, String id);
}
