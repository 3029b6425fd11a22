package org.braledex.openidm.router.api;

/**
 * Marker service that the router registers for each route it serves, with the route's {@code openidm.router.prefix}
 * property. A component that needs a route before it starts references it, for example
 * {@code @Reference(service = RouteService.class, target = "(openidm.router.prefix=repo/*)")}.
 */
public interface RouteService {
}
