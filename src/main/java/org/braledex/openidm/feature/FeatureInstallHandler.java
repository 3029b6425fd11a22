package org.braledex.openidm.feature;

import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/** Handles install requests */
public interface FeatureInstallHandler {
    /**
     * Given a {@link Context} context, attempt to install the given feature.
     * @return A promise of {@link ActionResponse} when the install has completed.
     */
    Promise<ActionResponse, ResourceException> handleInstall(Context context);
}
