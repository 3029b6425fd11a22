package org.braledex.openidm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.braledex.http.routing.Version;
import org.braledex.json.resource.ResourcePath;
import org.junit.jupiter.api.Test;

/**
 * The routing metadata that the router reads from each handler's component properties.
 */
class RouteParserUtilTest {

    private static Map<String, Object> props(Object... keyValues) {
        final Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    void prefixesAsStringOrArray() {
        assertEquals(Set.of(ResourcePath.resourcePath("info/ping")),
                RouteParserUtil.parseRoutes(props("openidm.router.prefix", "info/ping")));
        assertEquals(Set.of(ResourcePath.resourcePath("a"), ResourcePath.resourcePath("b/*")),
                RouteParserUtil.parseRoutes(props("openidm.router.prefix", new String[] { "a", "b/*", "a" })));
        assertTrue(RouteParserUtil.parseRoutes(props()).isEmpty());
        assertTrue(RouteParserUtil.parseRoutes(props("openidm.router.prefix", 42)).isEmpty());
    }

    @Test
    void factoryPidTemplate() {
        assertEquals(Set.of(ResourcePath.resourcePath("endpoint/echo")), RouteParserUtil.parseRoutes(
                props("openidm.router.prefix", "endpoint/{factoryPid}", "config.factory-pid", "echo")));
        // without the factory pid the route is dropped, the other routes stay
        assertEquals(Set.of(ResourcePath.resourcePath("static")), RouteParserUtil.parseRoutes(
                props("openidm.router.prefix", new String[] { "endpoint/{factoryPid}", "static" })));
    }

    @Test
    void jsonConfigTemplate() {
        final String config = "{\"name\":\"hr\",\"sub\":{\"kind\":\"users\"},\"count\":3}";
        assertEquals(Set.of(ResourcePath.resourcePath("system/hr/users/x")), RouteParserUtil.parseRoutes(
                props("openidm.router.prefix", "system/{jsonconfig:/name}/{jsonconfig:/sub/kind}/x",
                        "jsonconfig", config)));
        // a pointer that is missing or not a string drops the route
        assertTrue(RouteParserUtil.parseRoutes(props("openidm.router.prefix", "system/{jsonconfig:/missing}",
                "jsonconfig", config)).isEmpty());
        assertTrue(RouteParserUtil.parseRoutes(props("openidm.router.prefix", "system/{jsonconfig:/count}",
                "jsonconfig", config)).isEmpty());
    }

    @Test
    void versionsAndRanges() {
        assertEquals(Version.version(1, 0), RouteParserUtil.getRouteVersion(props()));
        assertEquals(Version.version(2, 1),
                RouteParserUtil.getRouteVersion(props("openidm.router.version", "2.1")));

        assertFalse(RouteParserUtil.hasRouteVersionRange(props()));
        final VersionRange defaultRange = RouteParserUtil.getRouteVersionRange(props());
        assertTrue(defaultRange.isInRange(org.braledex.openidm.util.Version.parse("1")));
        assertFalse(defaultRange.isInRange(org.braledex.openidm.util.Version.parse("100")));

        final Map<String, Object> ranged = props("openidm.router.version.range", "[3.0.0,4.0.0)");
        assertTrue(RouteParserUtil.hasRouteVersionRange(ranged));
        final VersionRange range = RouteParserUtil.getRouteVersionRange(ranged);
        assertTrue(range.isInRange(org.braledex.openidm.util.Version.parse("3.0.0")));
        assertTrue(range.isInRange(org.braledex.openidm.util.Version.parse("3.9.1")));
        assertFalse(range.isInRange(org.braledex.openidm.util.Version.parse("4.0.0")));
    }
}
