package org.braledex.openidm.router.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.braledex.http.routing.UriRouterContext;
import org.braledex.http.routing.Version;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.Filter;
import org.braledex.json.resource.FilterChain;
import org.braledex.json.resource.NotFoundException;
import org.braledex.json.resource.Request;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourcePath;
import org.braledex.json.resource.Resources;
import org.braledex.json.resource.ServiceUnavailableException;
import org.braledex.json.resource.SingletonResourceProvider;
import org.braledex.openidm.util.RouteParserUtil;
import org.braledex.openidm.util.VersionRange;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The routing table: request handlers (and resource providers) and filters, each a service carrying
 * {@code openidm.router.prefix}. A request goes to the most specific route its path matches, and among handlers
 * on that route to the version it asks for (the highest when it asks for none). On the way it passes the filters
 * whose prefix it falls under, in order of service ranking (highest first), then service id. Handlers and filters
 * see the path relative to their prefix; handlers also get a {@link UriRouterContext}.
 */
final class Router extends GenericHandler {

    private static final Logger logger = LoggerFactory.getLogger(Router.class);

    static final String PREFIX = "openidm.router.prefix";
    static final String VERSION = "openidm.router.version";

    /**
     * Highest ranking comes first, and ties go to the lower service id, so every request sees the
     * filters in the same order.
     */
    private static final Comparator<Entry> FILTER_ORDER = Comparator.comparing((Entry e) -> e.ranking,
            Comparator.reverseOrder()).thenComparingLong(e -> e.id);

    /** Which way a service answers requests. */
    enum Kind { HANDLER, COLLECTION, SINGLETON, FILTER }

    /** A bound service: the handler of some routes, or a filter. */
    final class Entry {
        final ServiceReference<?> reference;
        final long id;
        final int ranking;
        final Kind kind;
        final List<RouteTemplate> templates;
        final Version version;
        final boolean versioned;
        final VersionRange range;
        private Object target;
        private boolean released;

        Entry(ServiceReference<?> reference, Kind kind, Map<String, Object> properties) {
            this.reference = reference;
            // The framework sets service.id as a Long. A ranking that is not an Integer counts as
            // 0.
            this.id = (Long) properties.get(Constants.SERVICE_ID);
            this.ranking = properties.get(Constants.SERVICE_RANKING) instanceof Integer
                    ? (Integer) properties.get(Constants.SERVICE_RANKING) : 0;
            this.kind = kind;
            // Collection providers always take sub-paths, so an id after the prefix reaches them.
            // Templates keep the order of the sorted routes, and match keeps the first of several
            // equally specific ones.
            this.templates = RouteParserUtil.parseRoutes(properties).stream().sorted()
                    .map(route -> new RouteTemplate(route, kind == Kind.COLLECTION)).collect(Collectors.toList());
            this.version = RouteParserUtil.getRouteVersion(properties);
            // versioned records whether the service set openidm.router.version; select and the
            // route services go by this flag, not by version.
            this.versioned = properties.get(VERSION) != null;
            this.range = RouteParserUtil.hasRouteVersionRange(properties)
                    ? RouteParserUtil.getRouteVersionRange(properties) : null;
        }

        /** @return the most specific match of the path on this entry's routes, or {@code null} */
        RouteTemplate.Match match(ResourcePath path) {
            RouteTemplate.Match best = null;
            for (RouteTemplate template : templates) {
                final RouteTemplate.Match match = template.match(path);
                if (match != null && (best == null || template.compareSpecificity(best.template()) > 0)) {
                    best = match;
                }
            }
            return best;
        }

        /** @return the handler or filter, got from the service registry on first use */
        synchronized Object target() throws ResourceException {
            if (target == null) {
                // Once released, an entry never gets its service again. A service added again gets
                // a new Entry.
                final Object service = released ? null : bundleContext.getService(reference);
                if (service == null) {
                    throw new ServiceUnavailableException("The service behind route " + templates
                            + " is not available");
                }
                switch (kind) {
                case COLLECTION:
                    // Providers are wrapped once and kept, so every request reuses the same
                    // RequestHandler.
                    target = Resources.newCollection((CollectionResourceProvider) service);
                    break;
                case SINGLETON:
                    target = Resources.newSingleton((SingletonResourceProvider) service);
                    break;
                default:
                    target = service;
                }
            }
            return target;
        }

        synchronized void release() {
            // Only a service that was got is ungot.
            if (target != null) {
                try {
                    bundleContext.ungetService(reference);
                } catch (IllegalStateException e) {
                    // OSGi throws IllegalStateException once the bundle context is no longer
                    // valid.
                    logger.trace("Bundle context no longer valid", e);
                }
            }
            target = null;
            released = true;
        }

        @Override
        public String toString() {
            return kind + " " + templates + (versioned ? " v" + version : "") + " (service " + id + ")";
        }
    }

    /** A route chosen for a path. */
    private record Selected(Entry entry, RouteTemplate.Match match) {
    }

    private final BundleContext bundleContext;
    private final Map<Long, Entry> routes = new ConcurrentHashMap<>();
    private final Map<Long, Entry> filters = new ConcurrentHashMap<>();
    private final RequestHandler dispatcher = new GenericHandler() {
        @Override
        <V> Promise<V, ResourceException> handle(Context context, Request request, Operation<V> operation) {
            final RouteTemplate.Match match;
            final RequestHandler handler;
            try {
                // Selection runs again here, on the path as the filters left it, so a filter that
                // rewrites the path can send the request to another route.
                final Selected selected = select(request.getResourcePathObject(), request.getResourceVersion());
                match = selected.match();
                handler = (RequestHandler) selected.entry().target();
            } catch (ResourceException e) {
                return e.asPromise();
            }
            final Context routed = new UriRouterContext(context, match.matched().toString(),
                    match.remaining().toString(), match.variables());
            return invoke(operation, handler, routed, withPath(request, match.remaining()));
        }
    };

    Router(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * Adds the routes of a handler or provider service.
     *
     * @param reference the service
     * @return the new entry, or {@code null} if the service has no usable route or is routed already
     */
    Entry addRoute(ServiceReference<?> reference) {
        final Map<String, Object> properties = properties(reference);
        final List<String> classes = Arrays.asList((String[]) properties.get(Constants.OBJECTCLASS));
        // A service offering RequestHandler is routed as a handler even if it is also a provider.
        // Otherwise CollectionResourceProvider is checked before SingletonResourceProvider.
        final Kind kind = classes.contains(RequestHandler.class.getName()) ? Kind.HANDLER
                : classes.contains(CollectionResourceProvider.class.getName()) ? Kind.COLLECTION : Kind.SINGLETON;
        return add(routes, reference, kind, properties);
    }

    /**
     * Adds a filter service.
     *
     * @param reference the service
     * @return the new entry, or {@code null} if the filter has no usable prefix or is added already
     */
    Entry addFilter(ServiceReference<?> reference) {
        return add(filters, reference, Kind.FILTER, properties(reference));
    }

    private Entry add(Map<Long, Entry> table, ServiceReference<?> reference, Kind kind,
            Map<String, Object> properties) {
        final Entry entry;
        try {
            // An IllegalArgumentException thrown while reading the routing properties is logged,
            // and the service is left unrouted.
            entry = new Entry(reference, kind, properties);
        } catch (IllegalArgumentException e) {
            logger.error("Invalid routing properties {} of service {}", properties.get(PREFIX),
                    properties.get(Constants.SERVICE_ID), e);
            return null;
        }
        if (entry.templates.isEmpty()) {
            logger.warn("Service {} has no usable {} {}", entry.id, PREFIX, properties.get(PREFIX));
            return null;
        }
        // A service already in the table keeps its first entry. Null tells the caller not to
        // register route services a second time.
        if (table.putIfAbsent(entry.id, entry) != null) {
            return null;
        }
        logger.debug("Added {}", entry);
        return entry;
    }

    /** Removes the routes of a service; returns the removed entry or {@code null}. */
    Entry removeRoute(ServiceReference<?> reference) {
        return remove(routes, reference);
    }

    /** Removes a filter service; returns the removed entry or {@code null}. */
    Entry removeFilter(ServiceReference<?> reference) {
        return remove(filters, reference);
    }

    private Entry remove(Map<Long, Entry> table, ServiceReference<?> reference) {
        final Entry entry = table.remove((Long) reference.getProperty(Constants.SERVICE_ID));
        if (entry != null) {
            entry.release();
            logger.debug("Removed {}", entry);
        }
        return entry;
    }

    /** Removes every route and filter. */
    void clear() {
        for (Collection<Entry> table : List.of(routes.values(), filters.values())) {
            table.forEach(Entry::release);
            table.clear();
        }
    }

    private static Map<String, Object> properties(ServiceReference<?> reference) {
        // A snapshot, so the entry is built from one set of property values.
        final Map<String, Object> properties = new HashMap<>();
        for (String key : reference.getPropertyKeys()) {
            properties.put(key, reference.getProperty(key));
        }
        return properties;
    }

    /**
     * Chooses the handler of a path: the most specific route, then the version asked for among the handlers on
     * it. A handler without {@code openidm.router.version} serves any version asked for, unless a handler on the
     * route has a fitting version.
     */
    private Selected select(ResourcePath path, Version requested) throws ResourceException {
        final List<Selected> candidates = new ArrayList<>();
        for (Entry entry : routes.values()) {
            final RouteTemplate.Match match = entry.match(path);
            if (match == null) {
                continue;
            }
            // candidates holds the routes tied for most specific so far. A more specific match
            // empties it, an equal one joins it, and a less specific one is skipped.
            final int specificity = candidates.isEmpty()
                    ? 1 : match.template().compareSpecificity(candidates.get(0).match().template());
            if (specificity > 0) {
                candidates.clear();
            }
            if (specificity >= 0) {
                candidates.add(new Selected(entry, match));
            }
        }
        if (candidates.isEmpty()) {
            throw new NotFoundException("Resource '" + path + "' not found");
        }
        List<Selected> eligible = candidates;
        if (requested != null) {
            // When a version is asked for, only versioned handlers whose version fits it count. If
            // none fits, the unversioned handlers serve it; versioned handlers that do not fit are
            // never chosen.
            eligible = candidates.stream().filter(s -> s.entry().versioned
                    && s.entry().version.isCompatibleWith(requested)).collect(Collectors.toList());
            if (eligible.isEmpty()) {
                eligible = candidates.stream().filter(s -> !s.entry().versioned).collect(Collectors.toList());
            }
        }
        // Among the eligible handlers, the highest version wins, then the highest ranking, then
        // the lowest service id. With none eligible, the request fails as not found in that
        // version.
        return eligible.stream()
                .max(Comparator.comparing((Selected s) -> s.entry().version)
                        .thenComparingInt(s -> s.entry().ranking)
                        .thenComparing(s -> s.entry().id, Comparator.reverseOrder()))
                .orElseThrow(() -> new NotFoundException("Resource '" + path + "' not found in version "
                        + requested));
    }

    @Override
    <V> Promise<V, ResourceException> handle(Context context, Request request, Operation<V> operation) {
        final ResourcePath path = request.getResourcePathObject();
        final Version version;
        try {
            // Routes are chosen before any filter, so a path with no route or no fitting version
            // fails without running one. Filter version ranges are checked against the requested
            // version, or the chosen handler's version when none was asked for.
            final Version selected = select(path, request.getResourceVersion()).entry().version;
            version = request.getResourceVersion() != null ? request.getResourceVersion() : selected;
        } catch (ResourceException e) {
            return e.asPromise();
        }
        final List<Entry> applicable = filters.values().stream()
                .filter(f -> (f.range == null || f.range.isInRange(version)) && f.match(path) != null)
                .sorted(FILTER_ORDER)
                .collect(Collectors.toList());
        RequestHandler chain = dispatcher;
        // The chain is built from the last filter inward, so the first in FILTER_ORDER is
        // outermost and sees the request first.
        for (int i = applicable.size() - 1; i >= 0; i--) {
            chain = filterStage(applicable.get(i), chain);
        }
        logger.trace("Routing {} through {} filter(s)", request, applicable.size());
        return invoke(operation, chain, context, request);
    }

    /**
     * Returns a handler that runs a filter, seeing the path relative to the filter's prefix, in front of
     * {@code next}; a request whose path no longer falls under the prefix (a filter before changed it) passes by.
     */
    private static RequestHandler filterStage(Entry entry, RequestHandler next) {
        return new GenericHandler() {
            @Override
            <V> Promise<V, ResourceException> handle(Context context, Request request, Operation<V> operation) {
                // Matched against the path as it arrives here, which earlier filters may have
                // changed.
                final RouteTemplate.Match match = entry.match(request.getResourcePathObject());
                if (match == null) {
                    return invoke(operation, next, context, request);
                }
                final Filter filter;
                try {
                    filter = (Filter) entry.target();
                } catch (ResourceException e) {
                    return e.asPromise();
                }
                // After the filter runs, its prefix is put back. For prefix managed and request
                // managed/user/1, the filter sees user/1 and next sees managed/user/1, or
                // managed/user/2 if the filter rewrote the path to user/2.
                final RequestHandler back = rebase(next, relative -> match.matched().concat(relative), null);
                return invoke(operation, new FilterChain(back, filter), context,
                        withPath(request, match.remaining()));
            }
        };
    }
}
