package org.braledex.openidm.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The profile endpoints on a managed user, over HTTP from the program's start.
 */
class ProfileTest extends ServerTest {

    @Test
    void profileOfAManagedUser() throws Exception {
        final String id = UUID.randomUUID().toString();
        assertEquals(201, call("PUT", "managed/user/" + id, "{\"userName\":\"" + id + "\",\"givenName\":\"Ann\","
                + "\"sn\":\"Lee\",\"mail\":\"ann@example.com\"}", "If-None-Match", "*").status());
        final String profile = "profile/managed/user/" + id + "/";

        assertEquals(call("GET", "repo/managed/user/" + id, null).body().at("/_meta/createDate").asText(),
                call("GET", profile + "createDate", null).body().asText());

        assertEquals(501, call("GET", profile + "loginCount", null).status(), "no login counted yet");
        assertEquals(1, call("POST", profile + "loginCount?_action=increment", "{}").body().get("loginCount").asInt());
        assertEquals(2, call("POST", profile + "loginCount?_action=increment", "{}").body().get("loginCount").asInt());
        assertEquals(2, call("GET", profile + "loginCount", null).body().asInt());
        assertEquals(400, call("POST", profile + "loginCount?_action=reset", "{}").status());

        assertEquals(400, call("GET", profile + "termsAccepted", null).status(), "no terms accepted yet");
        final String terms = "{\"termsVersion\":\"2\",\"acceptDate\":\"2026-01-01T00:00:00Z\"}";
        assertEquals(200, call("PUT", profile + "termsAccepted", terms).status());
        final JsonNode accepted = call("GET", profile + "termsAccepted", null).body();
        assertEquals("2", accepted.get("termsVersion").asText());

        // givenName, sn and mail of the four user-editable, viewable properties are set
        final JsonNode completeness = call("GET", profile + "completeness", null).body();
        assertEquals(75.0, completeness.get("completeness").asDouble());
        assertEquals(false, completeness.at("/properties/telephoneNumber").asBoolean());
        assertEquals(404, call("GET", "profile/managed/nothing/" + id + "/completeness", null).status());
    }
}
