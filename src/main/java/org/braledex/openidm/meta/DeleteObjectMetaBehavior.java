/*
 * Single-method contract, usable as a lambda, that turns a context and a response into an
 * asynchronous step.
 */
package org.braledex.openidm.meta;

import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;

@FunctionalInterface
public interface DeleteObjectMetaBehavior {
    /**
     * The returned function maps one resource response to another, or fails with a resource
     * exception.
     */
    AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> deleteObjectMeta(Context context, ResourceResponse resourceResponse);
}
