/*
 * Lambda-friendly asynchronous contract taking a context, an object id, a version, the full object
 * and the accepted terms.
 */
package org.braledex.openidm.meta;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

@FunctionalInterface
public interface UpdateTermsAndConditionsAcceptedBehavior {
    /**
     * The promise settles with a JSON value or fails with a resource exception.
     */
    Promise<JsonValue, ResourceException> updateTermsAndConditions(Context context, String id, String version, JsonValue fullObject, JsonValue acceptedTerms);
}
