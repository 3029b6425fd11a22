/*
 * Single-method contract, usable as a lambda, that takes a request context and a JSON object.
 */
package org.braledex.openidm.meta;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

@FunctionalInterface
public interface CreateObjectMetaBehavior {
    /**
     * Works asynchronously: the promise settles with a JSON value, or fails with a resource
     * exception.
     */
    Promise<JsonValue, ResourceException> createObjectMeta(Context context, JsonValue object);
}
