/*
 * Checks the config route over HTTP. One test adds an auditor user to config/authentication and
 * polls info/login until that user's authorization shows the configured role, which shows the
 * update reached the component that uses it. The other test runs a single config object through
 * create, duplicate create, read, query, patch and delete.
 */
package org.braledex.openidm.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The configuration route, held in ConfigAdmin, over HTTP from the program's start.
 */
class ConfigRouteTest extends ServerTest {

    @Test
    void updatedConfigurationReachesItsComponent() throws Exception {
        // Adds to the existing users object rather than replacing the whole config, so other users
        // are kept.
        final JsonNode auth = call("GET", "config/authentication", null).body();
        ((com.fasterxml.jackson.databind.node.ObjectNode) auth.get("users")).putObject("auditor")
                .put("component", "internal/user").putArray("roles").add("internal/role/auditor");
        assertEquals(200, call("PUT", "config/authentication", auth.toString()).status());

        // the HTTP servlet's sign-in stand-in is configured from this pid by DS
        JsonNode login = null;
        // Up to 50 tries, 100 ms apart; the last body is asserted even if authorization never
        // appeared.
        for (int i = 0; i < 50; i++) {
            login = call("GET", "info/login", null, "X-OpenIDM-Username", "auditor").body();
            if (login.has("authorization")) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals("internal/role/auditor", login.at("/authorization/roles/0").asText());
    }

    @Test
    void configurationObjectsAreCreatedQueriedPatchedAndDeleted() throws Exception {
        assertEquals(201, call("PUT", "config/example/one", "{\"size\":1}", "If-None-Match", "*").status());
        // A second create of the same id, again with If-None-Match *, is refused with 412.
        assertEquals(412, call("PUT", "config/example/one", "{\"size\":1}", "If-None-Match", "*").status());
        assertEquals(1, call("GET", "config/example/one", null).body().get("size").asInt());

        final JsonNode query = call("GET", "config?_queryFilter=true", null).body();
        // Searches the text of the results, so any entry containing example/one satisfies it.
        assertTrue(query.get("result").toString().contains("example/one"));

        final String patch = "[{\"operation\":\"replace\",\"field\":\"/size\",\"value\":2}]";
        // PATCH answers the patched object, and the fresh GET after it shows the change was
        // stored.
        assertEquals(2, call("PATCH", "config/example/one", patch).body().get("size").asInt());
        assertEquals(2, call("GET", "config/example/one", null).body().get("size").asInt());

        assertEquals(200, call("DELETE", "config/example/one", null).status());
        assertEquals(404, call("GET", "config/example/one", null).status());
    }
}
