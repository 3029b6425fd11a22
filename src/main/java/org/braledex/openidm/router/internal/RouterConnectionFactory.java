/*
 * Routes JSON resource requests to the OSGi services that carry the router prefix property. Each
 * bound request handler, collection provider or singleton provider is added to the Router, which
 * answers an entry with its templates. For each template a marker RouteService is registered, and
 * the registrations are kept by the entry's id so that unbind and deactivation can unregister
 * them. Filters go straight to the Router, and updated properties are handled as a remove followed
 * by an add. Connections call the router directly, or through a rebase that first gives the
 * request an external client context.
 */
package org.braledex.openidm.router.internal;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.Connection;
import org.braledex.json.resource.ConnectionFactory;
import org.braledex.json.resource.Filter;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.Resources;
import org.braledex.json.resource.SingletonResourceProvider;
import org.braledex.openidm.router.api.IDMConnectionFactory;
import org.braledex.openidm.router.api.RouteService;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.propertytypes.ServiceDescription;
import org.osgi.service.component.propertytypes.ServiceVendor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The router: tracks the {@link RequestHandler}, {@link CollectionResourceProvider} and
 * {@link SingletonResourceProvider} services and the {@link Filter} services that carry
 * {@code openidm.router.prefix}, registers a {@link RouteService} for each route, and hands out connections onto
 * the routes. Its connections pass requests on as they are; {@link #getExternalConnection()} marks them as coming
 * from an external client.
 */
@Component(name = RouterConnectionFactory.PID, immediate = true,
        service = { ConnectionFactory.class, IDMConnectionFactory.class })
@ServiceVendor("BraleDex AS.")
@ServiceDescription("OpenIDM internal router")
public class RouterConnectionFactory implements IDMConnectionFactory {

    static final String PID = "org.braledex.openidm.router.internal";

    /** The protocol of the client context that marks requests as external. */
    static final String EXTERNAL_PROTOCOL = "http";

    private static final Logger logger = LoggerFactory.getLogger(RouterConnectionFactory.class);
    // LDAP filter used by every reference below, so only services that set the prefix property, to
    // any value, are bound.
    private static final String ROUTED = "(" + Router.PREFIX + "=*)";

    private final BundleContext bundleContext;
    private final Router router;
    // Route service registrations per router entry id; dynamic bind and unbind callbacks may run
    // on different threads, hence the concurrent map.
    private final Map<Long, List<ServiceRegistration<RouteService>>> routeServices = new ConcurrentHashMap<>();
    /** Gets the routed services in the background, so that their components start as soon as they are routed. */
    private final ExecutorService starter = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "openidm-router-starter");
        // A daemon thread, so a pending start never keeps the JVM alive.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Creates the router.
     *
     * @param bundleContext the bundle's context, to get the routed services and register the route services
     */
    @Activate
    public RouterConnectionFactory(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        this.router = new Router(bundleContext);
    }

    @Deactivate
    void deactivate() {
        // Shut the executor down first: pending starts are dropped, and any addRoute that still
        // runs gets a RejectedExecutionException, which is only traced.
        starter.shutdownNow();
        // unregisterRouteServices removes each key while this loop walks the key set, which the
        // concurrent map's weakly consistent iterator allows.
        routeServices.keySet().forEach(this::unregisterRouteServices);
        router.clear();
    }

    @Reference(name = "requestHandler", service = RequestHandler.class, cardinality = ReferenceCardinality.MULTIPLE,
            policy = ReferencePolicy.DYNAMIC, target = ROUTED, unbind = "removeRoute", updated = "updateRoute")
    void addRequestHandler(ServiceReference<?> reference) {
        addRoute(reference);
    }

    @Reference(name = "collectionResourceProvider", service = CollectionResourceProvider.class,
            cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, target = ROUTED,
            unbind = "removeRoute", updated = "updateRoute")
    void addCollectionResourceProvider(ServiceReference<?> reference) {
        addRoute(reference);
    }

    @Reference(name = "singletonResourceProvider", service = SingletonResourceProvider.class,
            cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, target = ROUTED,
            unbind = "removeRoute", updated = "updateRoute")
    void addSingletonResourceProvider(ServiceReference<?> reference) {
        addRoute(reference);
    }

    @Reference(name = "filter", service = Filter.class, cardinality = ReferenceCardinality.MULTIPLE,
            policy = ReferencePolicy.DYNAMIC, target = ROUTED, unbind = "removeFilter", updated = "updateFilter")
    void addFilter(ServiceReference<?> reference) {
        router.addFilter(reference);
    }

    void removeFilter(ServiceReference<?> reference) {
        router.removeFilter(reference);
    }

    void updateFilter(ServiceReference<?> reference) {
        // Removing before adding makes the router read the filter's changed properties afresh.
        removeFilter(reference);
        addFilter(reference);
    }

    void addRoute(ServiceReference<?> reference) {
        final Router.Entry entry = router.addRoute(reference);
        // With no entry from the router, nothing is registered and nothing is started.
        if (entry == null) {
            return;
        }
        final List<ServiceRegistration<RouteService>> registrations = new ArrayList<>();
        for (RouteTemplate template : entry.templates) {
            final Hashtable<String, Object> properties = new Hashtable<>();
            properties.put(Router.PREFIX, template.text());
            // The version property is set only for versioned entries, so unversioned routes
            // register just the prefix and description.
            if (entry.versioned) {
                properties.put(Router.VERSION, entry.version.toString());
            }
            properties.put("service.description", "Route " + template.text());
            // The service has no methods; its properties are what carry the route to anyone
            // looking it up.
            registrations.add(bundleContext.registerService(RouteService.class, new RouteService() { }, properties));
        }
        // Filed under the entry id, which removeRoute gets back from the router to find these
        // registrations.
        routeServices.put(entry.id, registrations);
        logger.info("Route {} added for service {}", entry.templates, entry.id);
        try {
            // Getting the target may start the routed component, so it runs on the single starter
            // thread rather than inside the bind callback; a failure is only logged at debug.
            starter.execute(() -> {
                try {
                    entry.target();
                } catch (ResourceException | RuntimeException e) {
                    logger.debug("Could not start the service behind {}", entry, e);
                }
            });
        } catch (RejectedExecutionException e) {
            // The executor has been shut down by deactivate, so the route is left registered but
            // its target is not fetched.
            logger.trace("Router stopped", e);
        }
    }

    void removeRoute(ServiceReference<?> reference) {
        final Router.Entry entry = router.removeRoute(reference);
        // A null entry means the router held no route for this reference, so there is nothing to
        // unregister.
        if (entry != null) {
            unregisterRouteServices(entry.id);
            logger.info("Route {} removed for service {}", entry.templates, entry.id);
        }
    }

    void updateRoute(ServiceReference<?> reference) {
        // Remove then add, so that changed templates or version get new route services and the old
        // ones are unregistered.
        removeRoute(reference);
        addRoute(reference);
    }

    private void unregisterRouteServices(Long id) {
        final List<ServiceRegistration<RouteService>> registrations = routeServices.remove(id);
        if (registrations != null) {
            for (ServiceRegistration<RouteService> registration : registrations) {
                try {
                    registration.unregister();
                } catch (IllegalStateException e) {
                    // unregister throws IllegalStateException once a registration is already gone,
                    // for example when the framework removed it, so this is not an error.
                    logger.trace("Route service already unregistered", e);
                }
            }
        }
    }

    /**
     * Returns the router's handler for requests of external clients: a request whose context holds no
     * {@link ClientContext} is marked as external; one that holds a client context goes as it is.
     *
     * @return the handler
     */
    RequestHandler servletHandler() {
        // Any ClientContext is kept here, even an internal one; only a context without one becomes
        // external, with protocol "http".
        return GenericHandler.rebase(router, null, context -> context.containsContext(ClientContext.class)
                ? context : ClientContext.newExternalClientContext(context, EXTERNAL_PROTOCOL));
    }

    private static Context external(Context context) {
        // Unlike servletHandler, only a ClientContext that reports itself external is kept; a
        // context with an internal client context, or with none, gets an external client context
        // added on top.
        return context.as(ClientContext.class).map(ClientContext::isExternal).orElse(false)
                ? context : ClientContext.newExternalClientContext(context, EXTERNAL_PROTOCOL);
    }

    @Override
    public Connection getConnection() {
        // Requests pass to the router with their context unchanged, so nothing marks them as
        // external.
        return Resources.newInternalConnection(router);
    }

    @Override
    public Connection getExternalConnection() {
        // Every request on this connection is routed as external: for example, an internal
        // caller's context gets an external "http" client context added before it reaches the
        // router.
        return Resources.newInternalConnection(GenericHandler.rebase(router, null, RouterConnectionFactory::external));
    }

    /** Does nothing: the router lives as long as its component (callers such as proxies pass close on). */
    @Override
    public void close() {
    }
}
