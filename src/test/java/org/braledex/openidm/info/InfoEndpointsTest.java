/*
 * Calls the info endpoints over HTTP. Ping reports the health state, and it drops to
 * ACTIVE_NOT_READY while config/workflow is deleted. Version is compared with build.properties on
 * the classpath. Login is checked for a named caller and an anonymous one. Features are listed and
 * queried, including a service the test registers in the framework. Uiconfig takes its language
 * from Accept-Language without changing the stored configuration.
 */
package org.braledex.openidm.info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceRegistration;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The info endpoints, over HTTP from the program's start.
 */
class InfoEndpointsTest extends ServerTest {

    @Test
    void pingAnswersTheHealthState() throws Exception {
        final Answer ping = call("GET", "info/ping", null);
        assertEquals(200, ping.status());
        assertEquals("ACTIVE_READY", ping.body().get("state").asText());

        // without its configuration, the workflow engine goes: the server is not ready until it is back
        final String workflow = call("DELETE", "config/workflow", null).body().toString();
        final JsonNode notReady = awaitState("ACTIVE_NOT_READY");
        assertEquals("ACTIVE_NOT_READY", notReady.get("state").asText());
        // shortDesc names the workflow engine component that is now missing.
        assertTrue(notReady.get("shortDesc").asText().contains("org.braledex.openidm.workflow.engine"));
        // Restores the configuration so that the server can become ready again.
        call("PUT", "config/workflow", workflow);
        assertEquals("ACTIVE_READY", awaitState("ACTIVE_READY").get("state").asText());
    }

    private static JsonNode awaitState(String state) throws Exception {
        JsonNode ping = call("GET", "info/ping", null).body();
        // Polls up to 300 times, 100 ms apart (about 30 s), and answers the last body whether or
        // not it matches, so callers assert the state themselves.
        for (int i = 0; i < 300 && !state.equals(ping.get("state").asText()); i++, Thread.sleep(100)) {
            ping = call("GET", "info/ping", null).body();
        }
        return ping;
    }

    @Test
    void versionAnswersWhatTheBuildWrote() throws Exception {
        final Properties build = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/org/braledex/openidm/core/build.properties")) {
            build.load(in);
        }
        final JsonNode version = call("GET", "info/version", null).body();
        assertEquals(build.getProperty("version"), version.get("productVersion").asText());
        assertEquals(build.getProperty("revision"), version.get("productRevision").asText());
        assertEquals(build.getProperty("buildDate"), version.get("productBuildDate").asText());
        // The revision must not be a $ placeholder that the build left unreplaced.
        assertFalse(version.get("productRevision").asText().startsWith("$"));
    }

    @Test
    void loginAnswersTheCallersAuthorization() throws Exception {
        final JsonNode admin = call("GET", "info/login", null, "X-OpenIDM-Username", "openidm-admin").body();
        assertEquals("openidm-admin", admin.get("authenticationId").asText());
        assertEquals("internal/user", admin.at("/authorization/component").asText());
        assertTrue(admin.at("/authorization/roles").toString().contains("internal/role/openidm-admin"));

        final JsonNode anonymous = call("GET", "info/login", null).body();
        // With no username header, the caller is anonymous.
        assertEquals("anonymous", anonymous.get("authenticationId").asText());
    }

    @Test
    void featuresListDefaultsAndRegisteredOnes() throws Exception {
        final Answer all = call("GET", "info/features?_queryFilter=true", null);
        assertEquals(200, all.status());
        // Searches the text of the results for the quoted name kba.
        assertTrue(all.body().get("result").toString().contains("\"kba\""));
        assertEquals(404, call("GET", "info/features/nosuchfeature", null).status());
        final Answer byFilter = call("GET", "info/features?_queryFilter=name%20eq%20%22workflow%22", null);
        assertEquals(1, byFilter.body().get("resultCount").asInt());

        // a component announcing a feature makes it enabled, with its endpoint
        final Hashtable<String, Object> properties = new Hashtable<>();
        // Registers a plain Object with a feature name, given as a string array, and a router
        // prefix, which the feature then reports as its endpoint.
        properties.put("openidm.feature.name", new String[] { "testFeature" });
        properties.put("openidm.router.prefix", "test/feature");
        final ServiceRegistration<?> registration =
                launcher.getBundleContext().registerService(Object.class.getName(), new Object(), properties);
        try {
            final JsonNode feature = call("GET", "info/features/testFeature", null).body();
            assertTrue(feature.get("enabled").asBoolean());
            assertEquals("test/feature", feature.at("/endpoints/0").asText());
        } finally {
            // Unregisters in finally, so the feature reads as disabled afterwards even if an
            // assertion failed.
            registration.unregister();
        }
        assertFalse(call("GET", "info/features/testFeature", null).body().get("enabled").asBoolean());
    }

    @Test
    void uiConfigTakesTheCallersLanguage() throws Exception {
        final JsonNode plain = call("GET", "info/uiconfig", null).body();
        assertEquals("en", plain.at("/configuration/lang").asText());
        final JsonNode french = call("GET", "info/uiconfig", null, "Accept-Language", "fr-CA,fr;q=0.8").body();
        // The first tag of Accept-Language, fr-CA, comes back lower-cased as fr-ca.
        assertEquals("fr-ca", french.at("/configuration/lang").asText());
        // the stored configuration is left as it was
        assertEquals("en", call("GET", "config/ui/configuration", null).body().at("/configuration/lang").asText());
    }
}
