package org.braledex.openidm.feature;

import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Feature Service Interface
 */
public interface FeatureService {

    /**
     * Constant names are lower case so they match the action names used in requests.
     */
    enum FeatureActions {
        validate,
        install
    }

    /** Prefix for all feature routes. */
    String ROUTER_PREFIX = "feature";

    /**
     * Given a {@link Context} context, execute a validation for the feature and return the result.
     * @return A promise of {@link ActionResponse} containing the result of the validation.
     */
    Promise<ActionResponse, ResourceException> validate(Context context);

    /**
     * Given a {@link Context} context, execute the install for the feature and return the result.
     * @return A promise of {@link ActionResponse} containing the result of the installation.
     */
    Promise<ActionResponse, ResourceException> install(Context context);
}
