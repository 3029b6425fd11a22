/*
 * Validates the access-request feature by passing both validate calls straight to a
 * BundleResourceFeatureValidateHandler built from the shared bundle resources and
 * CONFIG_MUST_NOT_BE_DEFINED. No config validation checks are added, so every result comes from
 * that delegate.
 */
package org.braledex.openidm.feature.request.access;

import java.util.List;

import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.feature.BundleResource;
import org.braledex.openidm.feature.BundleResourceFeatureValidateHandler;
import org.braledex.openidm.feature.FeatureValidateHandler;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.Promise;

/**
 * Feature Validate Handler for IGA Access Requests.
 */
class AccessRequestFeatureValidateHandler implements FeatureValidateHandler {
    /**
     * Failure text handed to the delegate; it is package-visible so tests can compare against it,
     * and it keeps the leading-space form used by the other validate failure messages.
     */
    @VisibleForTesting
    static final String CONFIG_MUST_NOT_BE_DEFINED = " Schedules, email templates, and IGA API endpoint must " +
            "NOT be already defined";

    private final FeatureValidateHandler bundleResourceFeatureValidateHandler;

    /**
     * Constructor - just sets up our BundleResourceFeatureValidateHandler for use to defer to our dynamic bundle
     * resources if available.
     *
     * @param connectionFactory our IDMConnectionFactory
     * @param bundleResources the dynamic bundle resources
     */
    AccessRequestFeatureValidateHandler(IDMConnectionFactory connectionFactory, List<BundleResource> bundleResources) {
        // Built once and held for the handler's lifetime, so preValidate and handleValidate use
        // the same delegate.
        bundleResourceFeatureValidateHandler =
                new BundleResourceFeatureValidateHandler(connectionFactory, bundleResources, CONFIG_MUST_NOT_BE_DEFINED);
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleValidate(Context context) {
        return bundleResourceFeatureValidateHandler.handleValidate(context);
    }

    @Override
    public Promise<ActionResponse, ResourceException> preValidate(Context context) {
        return bundleResourceFeatureValidateHandler.preValidate(context);
    }
}
