package org.braledex.openidm.feature.request.access;

import java.util.List;

import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.ResourceException;
import org.braledex.openidm.feature.BundleResource;
import org.braledex.openidm.feature.BundleResourceFeatureInstallHandler;
import org.braledex.openidm.feature.FeatureInstallHandler;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Feature Install Handler for IGA Access Requests.
 */
class AccessRequestFeatureInstallHandler implements FeatureInstallHandler {

    /**
     * The field is typed as the interface so that only handleInstall is reachable through it.
     */
    private final FeatureInstallHandler bundleResourceFeatureInstallHandler;

    /**
     * Constructor - just sets up our BundleResourceFeatureInstallHandler for use to defer to our dynamic bundle
     * resources if available.
     *
     * @param connectionFactory our IDMConnectionFactory
     * @param bundleResources the dynamic bundle resources
     */
    AccessRequestFeatureInstallHandler(IDMConnectionFactory connectionFactory, List<BundleResource> bundleResources) {
        // All install work is delegated to the bundle handler. This class adds no checks of its
        // own.
        bundleResourceFeatureInstallHandler = new BundleResourceFeatureInstallHandler(connectionFactory, bundleResources);
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleInstall(Context context) {
        return bundleResourceFeatureInstallHandler.handleInstall(context);
    }
}
