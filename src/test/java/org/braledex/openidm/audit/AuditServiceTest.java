/*
 * Exercises the audit route over HTTP. Events posted to audit/<topic> with a create action get an
 * id and a timestamp, read back identically through audit/ and repo/audit/, and can be found with
 * a query filter. A second test checks four things: a supplied timestamp is kept, topics don't
 * share ids, an id path rejects create, and update and delete answer 501 and leave the event
 * unchanged. Each event name carries a random UUID so that the filter matches only this run's
 * event.
 */
package org.braledex.openidm.audit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.URLEncoder;
import java.util.UUID;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The audit log at audit/&lt;topic&gt;, kept in repo/audit/&lt;topic&gt;, from the program's start.
 */
class AuditServiceTest extends ServerTest {

    /**
     * Builds the event JSON by concatenation. Because extra is spliced in just before the closing
     * brace, it must be empty or start with a comma, e.g. ",\"timestamp\":\"...\"".
     */
    private static String event(String name, String extra) {
        return "{\"eventName\":\"" + name + "\",\"userId\":\"u1\"" + extra + "}";
    }

    @Test
    void accessEventIsKeptAndFound() throws Exception {
        final String name = "e" + UUID.randomUUID();
        final Answer created = call("POST", "audit/access?_action=create", event(name, ""));
        assertEquals(201, created.status());
        final String id = created.body().get("_id").asText();

        final JsonNode read = call("GET", "audit/access/" + id, null).body();
        assertEquals(name, read.get("eventName").asText());
        // No timestamp was sent, so a non-empty one shows the service filled it in.
        assertFalse(read.get("timestamp").asText().isEmpty());
        final JsonNode stored = call("GET", "repo/audit/access/" + id, null).body();
        // Whole-node equality shows the audit read answers exactly what the repository holds.
        assertEquals(read, stored);

        final JsonNode found = call("GET", "audit/access?_queryFilter="
                + URLEncoder.encode("eventName eq \"" + name + "\"", UTF_8), null).body();
        // The UUID in the name is why exactly one match is expected.
        assertEquals(1, found.get("resultCount").asInt());
        assertEquals(id, found.at("/result/0/_id").asText());
    }

    @Test
    void eventsKeepTheirTimeAndTopicAndAreNeverChanged() throws Exception {
        final String name = "e" + UUID.randomUUID();
        final String id = call("POST", "audit/activity?_action=create",
                event(name, ",\"timestamp\":\"2020-01-02T03:04:05Z\"")).body().get("_id").asText();
        assertEquals("2020-01-02T03:04:05Z", call("GET", "audit/activity/" + id, null).body().get("timestamp").asText());
        // The same id under another topic is not found.
        assertEquals(404, call("GET", "audit/access/" + id, null).status());
        // A create aimed at an id path (audit/activity/x) is refused with 400.
        assertEquals(400, call("POST", "audit/activity/x?_action=create", event(name, "")).status());

        assertEquals(501, call("PUT", "audit/activity/" + id, event("changed", ""), "If-Match", "*").status());
        assertEquals(501, call("DELETE", "audit/activity/" + id, null).status());
        // After the refused PUT and DELETE, the original name still reads back.
        assertEquals(name, call("GET", "audit/activity/" + id, null).body().get("eventName").asText());
    }
}
