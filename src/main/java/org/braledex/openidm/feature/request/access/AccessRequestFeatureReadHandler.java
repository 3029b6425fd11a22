package org.braledex.openidm.feature.request.access;

import java.util.Collections;
import java.util.List;

import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.openidm.feature.BundleResource;
import org.braledex.openidm.feature.BundleResourceFeatureReadHandler;
import org.braledex.openidm.feature.FeatureHandler;
import org.braledex.openidm.feature.FeatureReadHandler;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Feature Read Handler for IGA Access Requests.
 */
class AccessRequestFeatureReadHandler extends FeatureHandler implements FeatureReadHandler {

    /**
     * Only one version is offered: VERSION, which is "1".
     */
    private final List<String> availableVersions = Collections.singletonList(AccessRequestFeatureService.VERSION);

    private final BundleResourceFeatureReadHandler bundleResourceFeatureReadHandler;

    /**
     * Constructor - just sets up our BundleResourceFeatureReadHandler for use to defer to our dynamic bundle
     * resources if available.
     *
     * @param connectionFactory our IDMConnectionFactory
     * @param bundleResources the dynamic bundle resources
     */
    AccessRequestFeatureReadHandler(IDMConnectionFactory connectionFactory, List<BundleResource> bundleResources) {
        // The bundle handler resolves the installed configs under ACCESS_ROUTER_PATH and passes
        // them to determineInstalledVersion.
        bundleResourceFeatureReadHandler = new BundleResourceFeatureReadHandler(connectionFactory, bundleResources,
                AccessRequestFeatureService.ACCESS_ROUTER_PATH, availableVersions, this::determineInstalledVersion);
    }

    @Override
    public Promise<ResourceResponse, ResourceException> handleRead(Context context) {
        return bundleResourceFeatureReadHandler.handleRead(context);
    }

    /**
     * Returning null means the feature is reported as not installed. Any list containing
     * "config_exists" maps to VERSION, whatever else the list contains.
     */
    private String determineInstalledVersion(List<String> installedConfigs) {
        // The feature counts as installed when the "config_exists" marker is among the installed configs
        return installedConfigs.contains("config_exists") ? AccessRequestFeatureService.VERSION : null;
    }
}
