/*
 * Exposes the access-request feature as an OSGi request handler under the request/access router
 * prefix. On activation it looks up the bundle resources for that path once and hands the same
 * list and connection factory to a read, a validate and an install handler, which the parent class
 * receives together with the router path. The read handler offers only VERSION and reports it as
 * installed when the config_exists marker is among the installed configs.
 */
package org.braledex.openidm.feature.request.access;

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

@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM Access Request Feature Service")
@RouterPrefix(AccessRequestFeatureService.ACCESS_ROUTER_PATH)
@Component(
        name = AccessRequestFeatureService.NAME,
        service = RequestHandler.class)
public class AccessRequestFeatureService extends AbstractFeatureService {

    static final String NAME = "org.braledex.openidm.request.access.feature.service";

    public static final String REQUEST = "request";
    public static final String ACCESS_FEATURE = "access";
    /**
     * Evaluates to "request/access"; it serves as the router prefix and is also passed to the
     * parent and to the read handler.
     */
    public static final String ACCESS_ROUTER_PATH = REQUEST + "/" + ACCESS_FEATURE;
    /**
     * Built from the same two segments as ACCESS_ROUTER_PATH, so the bundle lookup targets the
     * routed location, but in the ResourcePath form the accessor takes.
     */
    private static final ResourcePath ACCESS_REQUEST_BUNDLE_RESOURCE_PATH =
            ResourcePath.resourcePath(REQUEST).child(ACCESS_FEATURE);

    static final String VERSION = "1";

    /**
     * OSGi calls this on activation; the reference target filter binds only the connection factory
     * registered under that component name.
     */
    @Activate
    public AccessRequestFeatureService(
            @Reference(target = "(component.name=org.braledex.openidm.router.internal)") IDMConnectionFactory connectionFactory,
            BundleContext bundleContext) {
        // Handler construction sits in a static helper because Java allows no instance code before
        // the super call.
        super(constructHandlers(connectionFactory, bundleContext), ACCESS_ROUTER_PATH);
    }

    private static FeatureHandlers constructHandlers(IDMConnectionFactory connectionFactory,
            BundleContext bundleContext) {
        // Looked up once; all three handlers share this list.
        List<BundleResource> bundleResources = BundleResourceAccessor.getBundleResources(bundleContext,
                ACCESS_REQUEST_BUNDLE_RESOURCE_PATH);

        return newFeatureHandlers(
                new AccessRequestFeatureReadHandler(connectionFactory, bundleResources),
                new AccessRequestFeatureValidateHandler(connectionFactory, bundleResources),
                new AccessRequestFeatureInstallHandler(connectionFactory, bundleResources));
    }

    /**
     * Constructor, handily available just for testing.
     *
     * @param readHandler the earlier constructed FeatureReadHandler
     * @param validateHandler the earlier constructed FeatureValidateHandler
     * @param installHandler the earlier constructed FeatureInstallHandler
     */
    @VisibleForTesting
    AccessRequestFeatureService(AccessRequestFeatureReadHandler readHandler,
            AccessRequestFeatureValidateHandler validateHandler, AccessRequestFeatureInstallHandler installHandler) {
        // Skips the bundle lookup so tests can inject prebuilt handlers.
        super(newFeatureHandlers(readHandler, validateHandler, installHandler), ACCESS_ROUTER_PATH);
    }
}
