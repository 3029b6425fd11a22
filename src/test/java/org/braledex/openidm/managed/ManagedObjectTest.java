package org.braledex.openidm.managed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.UUID;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The managed objects of conf/managed.json, over HTTP from the program's start.
 */
class ManagedObjectTest extends ServerTest {

    private static String user(String userName) {
        return "{\"userName\":\"" + userName + "\",\"givenName\":\"Ann\",\"sn\":\"Lee\",\"mail\":\"ann@example.com\","
                + "\"password\":\"secret\"}";
    }

    @Test
    void userIsCreatedReadUpdatedAndQueried() throws Exception {
        final String id = UUID.randomUUID().toString();
        final Answer created = call("PUT", "managed/user/" + id, user(id), "If-None-Match", "*");
        assertEquals(201, created.status());
        // the onCreate script of conf/managed.json and the schema's default
        assertEquals("Ann Lee", created.body().get("displayName").asText());
        assertEquals("active", created.body().get("accountStatus").asText());

        final JsonNode read = call("GET", "managed/user/" + id, null).body();
        assertEquals(id, read.get("userName").asText());
        assertFalse(read.has("password"), "a private property is hidden from HTTP callers");
        assertEquals("secret", call("GET", "repo/managed/user/" + id, null).body().get("password").asText());

        final String changed = user(id).replace("ann@example.com", "lee@example.com");
        assertEquals(412, call("PUT", "managed/user/" + id, changed, "If-Match", "\"99\"").status());
        final Answer updated = call("PUT", "managed/user/" + id, changed, "If-Match",
                "\"" + read.get("_rev").asText() + "\"");
        assertEquals(200, updated.status());
        assertEquals("secret", call("GET", "repo/managed/user/" + id, null).body().get("password").asText(),
                "an update without the private property keeps it");

        final JsonNode query = call("GET", "managed/user?_queryFilter=userName%20eq%20%22" + id + "%22", null).body();
        assertEquals(1, query.get("resultCount").asInt());
        assertEquals("lee@example.com", query.at("/result/0/mail").asText());

        assertEquals(200, call("DELETE", "managed/user/" + id, null).status());
        assertEquals(404, call("GET", "managed/user/" + id, null).status());
    }

    @Test
    void objectWithoutClientIdAndChangedConfiguration() throws Exception {
        final String name = "r" + UUID.randomUUID();
        final Answer created = call("POST", "managed/role?_action=create", "{\"name\":\"" + name + "\"}");
        assertEquals(201, created.status());
        assertEquals(name, call("GET", "managed/role/" + created.body().get("_id").asText(), null)
                .body().get("name").asText());

        // a new object type in config/managed is served once the configuration changes
        final ObjectNode config = (ObjectNode) call("GET", "config/managed", null).body();
        ((com.fasterxml.jackson.databind.node.ArrayNode) config.get("objects")).addObject().put("name", "device")
                .putObject("schema").putObject("properties").putObject("serial").put("type", "string");
        assertEquals(200, call("PUT", "config/managed?waitForCompletion=true", config.toString()).status());
        Answer device = null;
        for (int i = 0; i < 50 && (device == null || device.status() == 404); i++) {
            Thread.sleep(100);
            device = call("POST", "managed/device?_action=create", "{\"serial\":\"" + name + "\"}");
        }
        assertEquals(201, device.status());
    }
}
