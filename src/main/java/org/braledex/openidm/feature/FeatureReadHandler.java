package org.braledex.openidm.feature;

import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Feature Read Handler.
 */
public interface FeatureReadHandler {
    /**
     * Given a {@link Context} context, attempt to get the {@link ResourceResponse} for the given feature.
     * @return A promise of {@link ResourceResponse} when the read has completed.
     */
    Promise<ResourceResponse, ResourceException> handleRead(Context context);
}
