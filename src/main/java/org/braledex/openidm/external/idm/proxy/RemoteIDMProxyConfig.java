/*
 * Creates and owns one proxy per configuration. When configuration is present, the constructor
 * builds a RemoteIDMProxyService through the referenced component factory and gives it a router
 * prefix derived from the factory PID, and deactivation disposes that same instance.
 */
package org.braledex.openidm.external.idm.proxy;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;

/**
 * Separate factory component used to create instances of {@link RemoteIDMProxyService}.
 * Assigns a unique URL route.
 */
@ServiceVendor("BraleDex AS.")
@ServiceDescription("Remote IDM Proxy Config")
@Component(name = RemoteIDMProxyConfig.NAME, immediate = true,
        configurationPolicy = ConfigurationPolicy.REQUIRE)
public class RemoteIDMProxyConfig {
    /**
     * Component name, which also serves as the configuration PID that the REQUIRE policy waits for
     * before activating.
     */
    public static final String NAME = "org.braledex.openidm.external.idm";

    /**
     * Created once in the constructor and disposed in deactivate, so the proxy lives exactly as
     * long as this component.
     */
    private final ComponentInstance<RemoteIDMProxyService> crestProxyComponentInstance;

    @Activate
    public RemoteIDMProxyConfig(@Reference(target = RemoteIDMProxyService.COMPONENT_FACTORY_FILTER)
                                        ComponentFactory<RemoteIDMProxyService> crestProxyComponentFactory,
                                ComponentContext context)  {
        String factoryPid = context.getProperties().get("config.factory-pid").toString();
        Dictionary<String, Object> proxyProperties = new Hashtable<>();
        proxyProperties.put("openidm.router.prefix", "external/idm/" + factoryPid + "/*");
        // The proxy instance receives the same jsonconfig value this component was configured
        // with.
        proxyProperties.put("jsonconfig", context.getProperties().get("jsonconfig"));
        this.crestProxyComponentInstance = crestProxyComponentFactory.newInstance(proxyProperties);
    }

    @Deactivate
    void deactivate() {
        // Disposing the instance deactivates the proxy, which closes its HTTP client.
        crestProxyComponentInstance.dispose();
    }
}
