package org.braledex.openidm.feature;

import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/** Handles pre validate and validate requests */
public interface FeatureValidateHandler {
    /**
     * Given a {@link Context} context, execute a validation for the feature and return the result.
     * @return A promise of {@link ActionResponse} containing the result of the validation.
     */
    Promise<ActionResponse, ResourceException> handleValidate(Context context);

    /**
     * Given a {@link Context} context, ensure necessary components are in place to continue the install operation.
     * preValidate will only fail if certain key components on which others depend are not in place.
     * @return A promise of {@link ActionResponse} containing the preValidation result.
     */
    Promise<ActionResponse, ResourceException> preValidate(Context context);
}
