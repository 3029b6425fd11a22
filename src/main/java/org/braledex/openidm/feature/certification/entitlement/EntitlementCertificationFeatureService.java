/*
 * OSGi component registered as a RequestHandler under the certification/entitlement router prefix,
 * which wires read, validate and install handlers into AbstractFeatureService. At activation it
 * looks up the bundle resources under certification/entitlement in the bundle context. The same
 * list and connection factory then go to each of the three handlers. A second constructor takes
 * ready-made handlers and skips the bundle lookup.
 */
package org.braledex.openidm.feature.certification.entitlement;

import java.util.List;

import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourcePath;
import org.braledex.openidm.feature.AbstractFeatureService;
import org.braledex.openidm.feature.BundleResource;
import org.braledex.openidm.feature.BundleResourceAccessor;
import org.braledex.openidm.osgi.component.propertytypes.RouterPrefix;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.util.annotations.VisibleForTesting;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * The router prefix must match the path passed to the super constructor, so both use
 * ENTITLEMENT_ROUTER_PATH.
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM Entitlement Certification Feature Service")
@RouterPrefix(EntitlementCertificationFeatureService.ENTITLEMENT_ROUTER_PATH)
@Component(name = EntitlementCertificationFeatureService.NAME, service = RequestHandler.class)
public class EntitlementCertificationFeatureService extends AbstractFeatureService {

    static final String NAME = "org.braledex.openidm.certification.entitlement.feature.service";

    // Certifications
    public static final String ENTITLEMENT = "entitlement";
    public static final String CERTIFICATION = "certification";
    /**
     * Yields certification/entitlement, used both as the router prefix and as the feature path for
     * reads.
     */
    public static final String ENTITLEMENT_ROUTER_PATH = "certification/" + ENTITLEMENT;
    /**
     * The same two segments built as a ResourcePath for the bundle resource lookup.
     */
    private static final ResourcePath ENTITLEMENT_CERTIFICATION_BUNDLE_RESOURCE_PATH =
            ResourcePath.resourcePath(CERTIFICATION).child(ENTITLEMENT);

    // Versions
    static final String VERSION = "1";

    // Specific Resources
    static final String TASK_PROXIES = "taskProxies";
    /**
     * The field names the read handler expects in both the managed and repo.ds configurations.
     */
    static final String TASK_PRINCIPALS = "taskPrincipals";

    /**
     * Constructor injection; the reference target filter binds only the connection factory whose
     * component name is org.braledex.openidm.router.internal.
     */
    @Activate
    public EntitlementCertificationFeatureService(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)")
            final IDMConnectionFactory connectionFactory,
            BundleContext bundleContext) {
        // constructHandlers is static because an argument to super cannot use the instance under
        // construction.
        super(constructHandlers(connectionFactory, bundleContext), ENTITLEMENT_ROUTER_PATH);
    }

    private static FeatureHandlers constructHandlers(IDMConnectionFactory connectionFactory,
            BundleContext bundleContext) {
        // The lookup runs once, and all three handlers share the resulting list.
        final List<BundleResource> bundleResources = BundleResourceAccessor.getBundleResources(
                bundleContext, ENTITLEMENT_CERTIFICATION_BUNDLE_RESOURCE_PATH);
        return newFeatureHandlers(
                new EntitlementCertificationFeatureReadHandler(connectionFactory, bundleResources),
                new EntitlementCertificationFeatureValidateHandler(connectionFactory, bundleResources),
                new EntitlementCertificationFeatureInstallHandler(connectionFactory, bundleResources));
    }

    /**
     * Lets tests supply handlers directly, without a bundle context or connection factory.
     */
    @VisibleForTesting
    EntitlementCertificationFeatureService(
            final EntitlementCertificationFeatureReadHandler readHandler,
            final EntitlementCertificationFeatureValidateHandler validateHandler,
            final EntitlementCertificationFeatureInstallHandler installHandler) {
        super(newFeatureHandlers(readHandler, validateHandler, installHandler), ENTITLEMENT_ROUTER_PATH);
    }

}
