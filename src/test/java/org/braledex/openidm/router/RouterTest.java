/*
 * Tests routing by registering request handlers and a filter as services whose properties give
 * their route prefix and version, then sending HTTP requests to those routes. Each handler proxy
 * answers reads with its own version and the resource path it received, so each answer shows which
 * handler served it and what path it saw. Registrations are undone in finally blocks so that later
 * requests, and other tests, find the route gone.
 */
package org.braledex.openidm.router;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceRegistration;

/**
 * Routing by prefix, version and filter, over HTTP from the program's start.
 */
class RouterTest extends ServerTest {

    private static ServiceRegistration<?> handler(String prefix, String version) throws Exception {
        // The proxy handles only handleRead, answering with the version it was registered for and
        // the resource path of the request in args[1]; every other method returns null.
        return register("org.braledex.json.resource.RequestHandler",
                Map.of("openidm.router.prefix", prefix, "openidm.router.version", version),
                (proxy, method, args) -> method.getName().equals("handleRead")
                        ? readAnswer("x", Map.of("version", version,
                                "path", callMethod(args[1], "getResourcePath")))
                        : null);
    }

    @Test
    void versionsOfOneRouteAreToldApart() throws Exception {
        final ServiceRegistration<?> one = handler("test/versioned", "1.0");
        final ServiceRegistration<?> two = handler("test/versioned", "2.0");
        try {
            // Without an Accept-API-Version header, the newer of the two registered versions
            // serves the read.
            assertEquals("2.0", call("GET", "test/versioned", null).body().get("version").asText());
            assertEquals("1.0", call("GET", "test/versioned", null, "Accept-API-Version", "resource=1.0")
                    .body().get("version").asText());
            assertEquals("2.0", call("GET", "test/versioned", null, "Accept-API-Version", "resource=2.0")
                    .body().get("version").asText());
            // A requested version that no handler was registered for yields 404.
            assertEquals(404, call("GET", "test/versioned", null, "Accept-API-Version", "resource=3.0").status());
        } finally {
            one.unregister();
            two.unregister();
        }
        // Once both handlers are unregistered, the route no longer answers.
        assertEquals(404, call("GET", "test/versioned", null).status());
    }

    @Test
    void filterSeesThePathRelativeToItsPrefix() throws Exception {
        final List<String> seen = new CopyOnWriteArrayList<>();
        final ServiceRegistration<?> target = handler("test/filtered/*", "1.0");
        final ServiceRegistration<?> filter = register("org.braledex.json.resource.Filter",
                Map.of("openidm.router.prefix", "test/filtered/*"),
                (proxy, method, args) -> {
                    // Only reads are recorded; every other filter method falls through to return
                    // null.
                    if (method.getName().equals("filterRead")) {
                        seen.add((String) callMethod(args[1], "getResourcePath"));
                    }
                    return null;
                });
        try {
            final Answer answer = call("GET", "test/filtered/a/b", null);
            assertEquals("a/b", answer.body().get("path").asText());
            assertEquals(List.of("a/b"), seen);
            call("GET", "info/ping", null);
            // A request outside the filter's prefix does not reach the filter, so it still holds
            // exactly one recorded path.
            assertEquals(1, seen.size());
        } finally {
            filter.unregister();
            target.unregister();
        }
    }
}
