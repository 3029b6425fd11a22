package org.braledex.openidm.feature.certification.entitlement;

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
 * Entitlement Certification Feature Install Handler.
 *
 * Handles feature/certification/entitlement/?_action=install.
 */
class EntitlementCertificationFeatureInstallHandler implements FeatureInstallHandler {

    /**
     * All install work is delegated; this class adds no behaviour of its own.
     */
    private final FeatureInstallHandler bundleResourceFeatureInstallHandler;

    /**
     * The bundle resources are passed to the delegate and are the resources it installs.
     */
    EntitlementCertificationFeatureInstallHandler(
            final IDMConnectionFactory connectionFactory,
            final List<BundleResource> bundleResources) {
        bundleResourceFeatureInstallHandler = new BundleResourceFeatureInstallHandler(connectionFactory, bundleResources);
    }

    /**
     * Given a {@link Context} context, attempt to install the given feature.
     *
     * @return A promise of {@link ActionResponse} when the install has completed.
     */
    @Override
    public Promise<ActionResponse, ResourceException> handleInstall(Context context) {
        return bundleResourceFeatureInstallHandler.handleInstall(context);
    }

}
