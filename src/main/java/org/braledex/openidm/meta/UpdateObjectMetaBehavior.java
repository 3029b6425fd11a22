/*
 * Lambda-friendly contract that, unlike the delete variant, receives only the context and no
 * response up front.
 */
package org.braledex.openidm.meta;

import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;

@FunctionalInterface
public interface UpdateObjectMetaBehavior {
    /**
     * The returned function maps one resource response to another, or fails with a resource
     * exception.
     */
    AsyncFunction<ResourceResponse, ResourceResponse, ResourceException> updateObjectMeta(Context context);
}
