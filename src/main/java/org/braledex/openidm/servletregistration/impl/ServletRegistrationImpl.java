/*
 * Publishes each servlet handed to it as an OSGi service whose properties the HTTP whiteboard
 * reads, so the servlet serves its alias. It keeps the service registration for each servlet in a
 * map, so that unregistering and deactivation can withdraw it. registerServlet turns the alias and
 * init parameters into whiteboard properties. unregisterServlet and deactivate take entries out of
 * the map and unregister them.
 */
package org.braledex.openidm.servletregistration.impl;

import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Servlet;

import org.braledex.openidm.servletregistration.ServletRegistration;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.http.whiteboard.HttpWhiteboardConstants;

/** Registers the servlets as HTTP whiteboard services of this bundle. */
@Component(name = "org.braledex.openidm.servletregistration", service = ServletRegistration.class)
public class ServletRegistrationImpl implements ServletRegistration {

    private final BundleContext bundleContext;
    private final Map<Servlet, org.osgi.framework.ServiceRegistration<Servlet>> registrations =
            new ConcurrentHashMap<>();

    /**
     * Creates the service.
     *
     * @param bundleContext the bundle that registers the servlets
     */
    @Activate
    public ServletRegistrationImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public void registerServlet(String alias, Servlet servlet, Dictionary<String, Object> initParams,
            boolean asyncSupported) {
        final Hashtable<String, Object> properties = new Hashtable<>();
        // Each init parameter becomes a property named with the whiteboard's init-param prefix.
        // initParams must not be null, since its keys are read directly.
        for (String name : Collections.list(initParams.keys())) {
            properties.put(HttpWhiteboardConstants.HTTP_WHITEBOARD_SERVLET_INIT_PARAM_PREFIX + name,
                    initParams.get(name));
        }
        properties.put(HttpWhiteboardConstants.HTTP_WHITEBOARD_SERVLET_PATTERN, new String[] {alias, alias + "/*"});
        properties.put(HttpWhiteboardConstants.HTTP_WHITEBOARD_SERVLET_ASYNC_SUPPORTED, asyncSupported);
        registrations.put(servlet, bundleContext.registerService(Servlet.class, servlet, properties));
    }

    @Override
    public void unregisterServlet(Servlet servlet) {
        // The entry is removed before unregistering, so a second call for the same servlet finds
        // nothing and does nothing.
        final org.osgi.framework.ServiceRegistration<Servlet> registration = registrations.remove(servlet);
        if (registration != null) {
            try {
                registration.unregister();
            } catch (IllegalStateException e) {
                // the bundle stopped and took the registration with it
            }
        }
    }

    /** Unregisters the servlets still registered. */
    @Deactivate
    void deactivate() {
        // The concurrent map's key view tolerates unregisterServlet removing entries during this
        // walk.
        registrations.keySet().forEach(this::unregisterServlet);
    }
}
