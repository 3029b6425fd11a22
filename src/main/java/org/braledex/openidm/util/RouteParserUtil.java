package org.braledex.openidm.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourcePath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to parse routing metadata from component JSON configurations.
 */
public final class RouteParserUtil {
    private static final Logger logger = LoggerFactory.getLogger(RouteParserUtil.class);

    private RouteParserUtil() { }

    /** Default version when the route is agnostic to a version. */
    static final org.braledex.http.routing.Version DEFAULT_ROUTE_VERSION = org.braledex.http.routing.Version.version(1, 0);
    /** Default route version range. */
    static final VersionRange DEFAULT_ROUTE_VERSION_RANGE = VersionRange.parse("[1,99]");

    /**
     * Parses the OSGi properties to determine registered routes.
     *
     * @param properties the OSGi component properties
     *
     * @return the registered routes (empty if not routes defined)
     */
    public static Set<ResourcePath> parseRoutes(final Map<String, Object> properties) {
        // The prefix may be absent, a single String or a String[]. Any other type is logged and
        // contributes no routes.
        final Object routerPrefix = properties.get("openidm.router.prefix");

        if (routerPrefix == null) {
            return Collections.emptySet();
        } else if (routerPrefix instanceof String) {
            // A single route whose placeholders cannot be resolved yields an empty set rather than
            // an error.
            return parseStringRoute((String) routerPrefix, properties).map(ResourcePath::resourcePath)
                    .map(Collections::singleton)
                    .orElse(Collections.emptySet());
        } else if (routerPrefix instanceof String[]) {
            // Routes that fail to resolve are dropped and the rest are kept. Duplicate resolved
            // routes collapse into one entry of the set.
            return Arrays.stream((String[]) routerPrefix)
                    .map(route -> parseStringRoute(route, properties))
                    .flatMap(Optional::stream)
                    .map(ResourcePath::resourcePath)
                    .collect(Collectors.toSet());
        } else {
            logger.warn("Unknown router prefix type: [{}] {}", routerPrefix.getClass().getName(), routerPrefix);
            return Collections.emptySet();
        }
    }

    /**
     * Parses a given route and substitutes OSGi properties if needed.
     *
     * @param routerPrefix the route as a string
     * @param properties the component metadata
     * @return the route when parsed
     */
    private static Optional<String> parseStringRoute(final String routerPrefix,
            final Map<String, Object> properties) {
        // Only one kind of substitution is applied per route: when {factoryPid} is present, any
        // {jsonconfig:...} placeholders are left as they are. The route is dropped if
        // config.factory-pid is absent or not a String.
        if (routerPrefix.contains("{factoryPid}")) {
            return Optional.ofNullable(properties.get("config.factory-pid"))
                    .map(RouteParserUtil::nullIfNotString)
                    .map(factoryPid -> routerPrefix.replace("{factoryPid}", factoryPid));
        } else if (routerPrefix.contains("{jsonconfig:")) {
            // Every {jsonconfig:...} placeholder must resolve. Returning null from the mapper
            // below empties the Optional, so one missing or non-string value drops the whole
            // route.
            return Optional.ofNullable(properties.get("jsonconfig"))
                    .map(RouteParserUtil::nullIfNotString)
                    .map(JsonUtil::parseStringified)
                    .map(jsonConfig -> {
                        final Matcher matcher = JSONCONFIG_PATTERN.matcher(routerPrefix);
                        final StringBuffer buffer = new StringBuffer();
                        while (matcher.find()) {
                            // Group 1 is the text between "jsonconfig:" and "}", read as a JSON
                            // pointer. For example, "{jsonconfig:/name}" reads /name from the
                            // parsed jsonconfig.
                            final JsonValue configValue = jsonConfig.get(JsonPointer.ptr(matcher.group(1)));
                            if (configValue == null || !configValue.isString()) {
                                return null;
                            }

                            matcher.appendReplacement(buffer, configValue.asString());
                        }
                        // Copies the text after the last placeholder. Without this, any suffix of
                        // the route would be lost.
                        matcher.appendTail(buffer);

                        return buffer.toString();
                    });
        }

        // Routes with neither placeholder are returned unchanged.
        return Optional.of(routerPrefix);
    }

    /**
     * Mapping to null makes the enclosing Optional.map produce an empty Optional.
     */
    private static String nullIfNotString(Object input) {
        return (input instanceof String) ? (String) input : null;
    }

    /** Pattern for extracting OSGi properties. */
    private static final Pattern JSONCONFIG_PATTERN = Pattern.compile("\\{jsonconfig:([^}]*)}");

    /**
     * Determines the route version from OSGi properties. If not defined it will return the default route
     * version.
     *
     * @param properties the OSGi component properties
     *
     * @return the registered route version
     */
    public static org.braledex.http.routing.Version getRouteVersion(final Map<String, Object> properties) {
        // The version may be a String or a Version. An absent value or any other type falls back
        // to version 1.0.
        final Object version = properties.get("openidm.router.version");

        if (version instanceof String) {
            return org.braledex.http.routing.Version.version((String) version);
        } else if (version instanceof org.braledex.http.routing.Version) {
            return (org.braledex.http.routing.Version) version;
        } else {
            return DEFAULT_ROUTE_VERSION;
        }
    }

    /**
     * Determines the route version range from OSGi properties. If not defined it will return the default route
     * version range.
     *
     * @param properties the OSGi component properties
     *
     * @return the registered route version range
     */
    public static VersionRange getRouteVersionRange(final Map<String, Object> properties) {
        final Object range = properties.get("openidm.router.version.range");

        if (range instanceof String) {
            return VersionRange.parse((String) range);
        } else if (range instanceof VersionRange) {
            return (VersionRange) range;
        } else {
            return DEFAULT_ROUTE_VERSION_RANGE;
        }
    }

    /**
     * True only when getRouteVersionRange would use the configured value instead of the default
     * [1,99].
     */
    public static boolean hasRouteVersionRange(final Map<String, Object> properties) {
        final Object range = properties.get("openidm.router.version.range");

        return range instanceof String || range instanceof VersionRange;
    }
}
