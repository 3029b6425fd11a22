package org.braledex.openidm.sync.impl.queue;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.UUID;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Queued synchronization of managed users to system/hr/account (the queue, its consumer, retries and the
 * dead-letter script), the sync/queue route, and the consent service in versions 1.0 and 2.0, from the program's
 * start with a queued mapping that requires consent added to the sync configuration.
 */
class QueuedSyncAndConsentTest extends ServerTest {
    /**
     * A fresh mapping name per run, so mappings added by earlier runs are not mistaken for it.
     */
    private static final String MAPPING = "queued_" + UUID.randomUUID().toString().substring(0, 8);
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    @BeforeAll
    static void addQueuedMapping() throws Exception {
        // The whole sync configuration is read, extended and written back, since the PUT replaces
        // it all.
        ObjectNode sync = (ObjectNode) call("GET", "config/sync", null).body();
        // Single quotes are turned into double ones, so no value here may hold an apostrophe. The
        // dead-letter script is set separately because its quotes would be turned too. After 2
        // retries 100 ms apart, it stores the event under its event id.
        ObjectNode mapping = (ObjectNode) MAPPER.readTree(("{'name':'" + MAPPING + "','source':'managed/user',"
                + "'target':'system/hr/account','consentRequired':true,'displayName':'HR',"
                + "'correlationQuery':{'expressionTree':{'all':['userName']}},"
                + "'properties':[{'source':'userName','target':'_id'},{'source':'userName','target':'userName'},"
                + "{'source':'mail','target':'email'}],"
                + "'policies':[{'situation':'ABSENT','action':'CREATE'},{'situation':'CONFIRMED','action':'UPDATE'}],"
                + "'queuedSync':{'enabled':true,'pollingInterval':1500,'maxRetries':2,'retryDelay':100}}")
                .replace('\'', '"'));
        ((ObjectNode) mapping.get("queuedSync")).putObject("postRetryAction").putObject("script")
                .put("type", "text/javascript")
                .put("source", "openidm.create('repo/deadletter', failureCause.eventId, failureCause)");
        // the queue consumer factory starts with the first mapping, so the queued one comes first
        ((ArrayNode) sync.get("mappings")).insert(0, mapping);
        assertEquals(200, call("PUT", "config/sync", sync.toString()).status());
        // The mapping's route appears only some time after the config PUT.
        awaitRoute("sync/mappings/" + MAPPING);
    }

    private static JsonNode query(String path, String filter) throws Exception {
        return call("GET", path + "?_queryFilter=" + URLEncoder.encode(filter, UTF_8), null).body().get("result");
    }

    /** Answers the events of the queue for the managed user, waiting up to 15 s for them to be gone. */
    private static JsonNode awaitQueueEmpty(String userId) throws Exception {
        // Up to 150 polls of 100 ms, about 15 s. Whatever remains is answered, so the caller
        // asserts it is empty.
        JsonNode events = query("sync/queue", "resourceId eq \"" + userId + "\"");
        for (int i = 0; i < 150 && events.size() > 0; i++) {
            Thread.sleep(100);
            events = query("sync/queue", "resourceId eq \"" + userId + "\"");
        }
        return events;
    }

    @Test
    void updatedUserReachesTargetThroughQueue() throws Exception {
        String userName = "queued-" + RUN;
        String id = call("POST", "managed/user?_action=create", "{\"userName\":\"" + userName
                + "\",\"mail\":\"old@example.com\"}").body().get("_id").asText();
        // The create's own event is drained first, so the lookup below finds the update's event.
        assertEquals(0, awaitQueueEmpty(id).size());
        assertEquals(200, call("PUT", "managed/user/" + id, "{\"userName\":\"" + userName
                + "\",\"mail\":\"new@example.com\"}").status());
        // Read right after the PUT, within the 1500 ms polling interval, while the event is still
        // queued.
        JsonNode events = query("sync/queue", "resourceId eq \"" + id + "\" and mapping eq \"" + MAPPING + "\"");
        assertEquals("notifyUpdate", events.get(0).get("syncAction").asText(), events.toString());
        assertEquals(200, call("GET", "sync/queue/" + events.get(0).get("_id").asText(), null).status());
        assertEquals(0, awaitQueueEmpty(id).size());
        assertEquals("new@example.com", call("GET", "system/hr/account/" + userName, null).body().get("email")
                .asText());
    }

    @Test
    void failingEventIsRetriedThenHandedToDeadLetterScript() throws Exception {
        String userName = "taken-" + RUN;
        // the account's id is taken under another user name, so the queued create conflicts
        call("POST", "system/hr/account?_action=create", "{\"_id\":\"" + userName + "\",\"userName\":\"x\"}");
        String id = call("POST", "managed/user?_action=create", "{\"userName\":\"" + userName + "\"}").body()
                .get("_id").asText();
        assertEquals(0, awaitQueueEmpty(id).size());
        JsonNode deadLetters = query("repo/deadletter", "resourceId eq \"" + id + "\"");
        // The dead-letter record holds the event as JSON text.
        assertEquals(MAPPING, MAPPER.readTree(deadLetters.get(0).get("event").asText()).get("mapping").asText());
        assertEquals("x", call("GET", "system/hr/account/" + userName, null).body().get("userName").asText());
    }

    @Test
    void queueRouteAllowsOnlyItsFieldsAndQueries() throws Exception {
        // Only query-all and the queue's own fields are allowed. A filter on a field inside
        // newObject is refused, and other query ids and actions are not implemented.
        assertEquals(200, call("GET", "sync/queue?_queryId=query-all&_fields=state", null).status());
        assertEquals(400, call("GET", "sync/queue?_queryFilter=" + URLEncoder.encode("newObject/mail eq \"a\"",
                UTF_8), null).status());
        assertEquals(501, call("GET", "sync/queue?_queryId=other", null).status());
        assertEquals(404, call("GET", "sync/queue/" + UUID.randomUUID(), null).status());
        assertEquals(501, call("POST", "sync/queue?_action=create", "{}").status());
    }

    @Test
    void consentServiceAnswersInBothVersions() throws Exception {
        assertTrue(call("POST", "consent?_action=isEnabled", null).body().get("enabled").asBoolean());
        // getConsentMappings is a version 1.0 action. Version 2.0 refuses it and answers consent
        // by query instead.
        JsonNode mappings = call("POST", "consent?_action=getConsentMappings", null, "Accept-API-Version",
                "resource=1.0").body();
        assertTrue(mappings.toString().contains("\"name\":\"" + MAPPING + "\""), mappings.toString());
        JsonNode found = call("GET", "consent?_queryFilter=" + URLEncoder.encode("name eq \"" + MAPPING
                + "\" and source sw \"managed\"", UTF_8), null, "Accept-API-Version", "resource=2.0").body();
        assertEquals(MAPPING, found.get("result").get(0).get("_id").asText());
        // The first consent field comes from the mapping's first property, userName.
        assertEquals("userName", found.get("result").get(0).at("/fields/0/attribute").asText());
        assertEquals(400, call("POST", "consent?_action=getConsentMappings", null, "Accept-API-Version",
                "resource=2.0").status());
        assertEquals(400, call("POST", "consent?_action=nosuchaction", null).status());
    }
}
