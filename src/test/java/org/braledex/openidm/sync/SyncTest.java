/*
 * Runs reconciliations of the HR-to-user mapping and implicit synchronization of managed users to
 * LDAP, against a database that other runs share. Every name therefore starts with the RUN prefix,
 * and each recon is limited to this run's users through OWN_TARGETS. Tests 1 to 4 depend on one
 * another: carol, alice and bob are created, then alice is updated, bob is deleted, and finally
 * 300 accounts are added and a run is canceled. Methods without @Order get JUnit's default order,
 * between 4 and Integer.MAX_VALUE. The result-script test therefore runs last, after
 * mappingsAreListedAndRead has counted exactly two mappings.
 */
package org.braledex.openidm.sync;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.UUID;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reconciliation of the shipped mapping system/hr/account to managed/user, implicit synchronization of managed
 * users to system/ldap/account, and the recon and sync routes, from the program's start.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SyncTest extends ServerTest {
    /**
     * The mapping's name, used in recon URLs and as the linkType of the links it creates.
     */
    private static final String MAPPING = "systemHrAccounts_managedUser";
    /**
     * The first eight characters of a random UUID, fixed for the class. It gives user names such
     * as RUN-alice that no other run produces.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    /** Other runs share the database: a recon here reaches only the managed users this run made. */
    private static final String OWN_TARGETS = "{\"targetQuery\":{\"_queryFilter\":\"userName sw \\\"" + RUN
            + "\\\"\"}}";

    /**
     * URL-encodes the filter so that its quotes and spaces survive in the query string.
     */
    private static String filter(String path, String filter) {
        return path + "?_queryFilter=" + URLEncoder.encode(filter, UTF_8);
    }

    /**
     * Creates an HR account with the given _id through the create action and expects 201.
     */
    private static void account(String id, String userName, String email) throws Exception {
        assertEquals(201, call("POST", "system/hr/account?_action=create", "{\"_id\":\"" + id + "\",\"userName\":\""
                + userName + "\",\"email\":\"" + email + "\"}").status());
    }

    /** Runs a recon of the mapping to its end and answers its summary. */
    private static JsonNode recon() throws Exception {
        // With waitForCompletion the POST returns only when the run is over, so the summary read
        // next is final. The body limits targets to this run, and the header names the admin user.
        Answer started = call("POST", "recon?_action=recon&mapping=" + MAPPING + "&waitForCompletion=true",
                OWN_TARGETS, "X-OpenIDM-Username", "openidm-admin");
        assertEquals(200, started.status(), started.body().toString());
        // The summary is read by the run's _id. The assertion message carries the whole body, so a
        // failure shows the run's state.
        Answer summary = call("GET", "recon/" + started.body().get("_id").asText(), null);
        assertEquals("SUCCESS", summary.body().get("state").asText(), summary.body().toString());
        return summary.body();
    }

    private static JsonNode managedUser(String userName) throws Exception {
        return call("GET", filter("managed/user", "userName eq \"" + userName + "\""), null).body().get("result");
    }

    @Test
    @Order(1)
    void reconCreatesAndLinksAccounts() throws Exception {
        // carol already exists as a managed user, so the recon finds her. alice and bob are
        // ABSENT, giving 2 created targets, and all three sources are linked, giving 3 links.
        assertEquals(201, call("POST", "managed/user?_action=create",
                "{\"userName\":\"" + RUN + "-carol\",\"mail\":\"old@example.com\"}").status());
        account(RUN + "-alice", RUN + "-alice", "alice@example.com");
        account(RUN + "-bob", RUN + "-bob", "bob@example.com");
        account(RUN + "-carol", RUN + "-carol", "carol@example.com");

        JsonNode summary = recon();
        assertEquals(2, summary.at("/situationSummary/ABSENT").asInt());
        assertEquals(1, summary.at("/situationSummary/FOUND").asInt());
        assertEquals(2, summary.at("/progress/target/created").asInt());
        assertEquals(3, summary.at("/progress/links/created").asInt());
        String aliceId = managedUser(RUN + "-alice").get(0).get("_id").asText();
        // A link holds the source account id as firstId and the managed user id as secondId.
        JsonNode links = call("GET", filter("repo/link", "linkType eq \"" + MAPPING + "\" and firstId eq \"" + RUN
                + "-alice\""), null).body().get("result");
        assertEquals(aliceId, links.get(0).get("secondId").asText());
        // One audit entry of type entry per processed source: three for three accounts.
        assertEquals(3, call("GET", filter("audit/recon", "reconId eq \"" + summary.get("_id").asText()
                + "\" and entryType eq \"entry\""), null).body().get("result").size());
    }

    @Test
    @Order(2)
    void reconAgainConfirmsAndUpdates() throws Exception {
        // Changing alice's email gives the next recon an update to make.
        assertEquals(200, call("PUT", "system/hr/account/" + RUN + "-alice", "{\"userName\":\"" + RUN + "-alice"
                + "\",\"email\":\"alice2@example.com\"}").status());
        JsonNode summary = recon();
        // All three linked accounts are now CONFIRMED; the update count is checked only as a lower
        // bound of two.
        assertEquals(3, summary.at("/situationSummary/CONFIRMED").asInt());
        assertTrue(summary.at("/progress/target/updated").asInt() >= 2);
        // The mapping carries the account's email into the user's mail.
        assertEquals("alice2@example.com", managedUser(RUN + "-alice").get(0).get("mail").asText());
    }

    @Test
    @Order(3)
    void reconDeletesUserOfMissingSource() throws Exception {
        // Removing bob's source account leaves his managed user without a source.
        assertEquals(200, call("DELETE", "system/hr/account/" + RUN + "-bob", null).status());
        JsonNode summary = recon();
        // The recon must delete bob's managed user and remove his link as well.
        assertTrue(summary.at("/situationSummary/SOURCE_MISSING").asInt() >= 1);
        assertEquals(0, managedUser(RUN + "-bob").size());
        assertEquals(0, call("GET", filter("repo/link", "linkType eq \"" + MAPPING + "\" and firstId eq \"" + RUN
                + "-bob\""), null).body().get("result").size());
    }

    @Test
    @Order(4)
    void reconIsCanceled() throws Exception {
        // 300 extra accounts make the run long enough to be canceled before it finishes.
        for (int i = 0; i < 300; i++) {
            account(RUN + "-many-" + i, RUN + "-many-" + i, "m@example.com");
        }
        // Without waitForCompletion the POST returns while the run is still active, so the cancel
        // can reach it.
        String id = call("POST", "recon?_action=recon&mapping=" + MAPPING, OWN_TARGETS, "X-OpenIDM-Username",
                "openidm-admin").body().get("_id").asText();
        // The cancel answers INITIATED at once; the run stops afterwards.
        Answer cancel = call("POST", "recon/" + id + "?_action=cancel", null);
        assertEquals("INITIATED", cancel.body().path("status").asText(), cancel.body().toString());
        JsonNode summary;
        // Polls every 200 ms until the state is no longer ACTIVE.
        do {
            Thread.sleep(200);
            summary = call("GET", "recon/" + id, null).body();
        } while ("ACTIVE".equals(summary.get("state").asText()));
        assertEquals("CANCELED", summary.get("state").asText());
        // Fewer than 300 processed sources shows that the cancel cut the run short.
        assertTrue(summary.at("/progress/source/existing/processed").asInt() < 300);
    }

    @Test
    void managedUserReachesLdapThroughImplicitSync() throws Exception {
        String userName = RUN + "-dave";
        // Created through managed/user rather than repo, so implicit synchronization writes the
        // LDAP account during the request, and the account is queried right after.
        Answer created = call("POST", "managed/user?_action=create", "{\"userName\":\"" + userName
                + "\",\"mail\":\"dave@example.com\"}");
        assertEquals(201, created.status());
        JsonNode accounts = call("GET", filter("system/ldap/account", "uid eq \"" + userName + "\""), null).body()
                .get("result");
        assertEquals("dave@example.com", accounts.get(0).get("mail").asText());
        // The sync audit records the CREATE under the managed user's id as sourceObjectId.
        JsonNode audited = call("GET", filter("audit/sync", "sourceObjectId eq \""
                + created.body().get("_id").asText() + "\""), null).body().get("result");
        assertEquals("CREATE", audited.get(0).get("action").asText());
        // Deleting the managed user must also remove its LDAP account.
        assertEquals(200, call("DELETE", "managed/user/" + created.body().get("_id").asText(), null).status());
        assertEquals(0, call("GET", filter("system/ldap/account", "uid eq \"" + userName + "\""), null).body()
                .get("result").size());
    }

    @Test
    void performActionUnlinksOneSource() throws Exception {
        String userName = RUN + "-erin";
        call("POST", "managed/user?_action=create", "{\"userName\":\"" + userName + "\"}");
        String id = managedUser(userName).get(0).get("_id").asText();
        // UNLINK acts on the LDAP mapping for this one source, and the answer reports the
        // situation as CONFIRMED.
        Answer unlinked = call("POST", "sync?_action=performAction&mapping=managedUser_systemLdapAccounts&sourceId="
                + id + "&action=UNLINK", "{}");
        assertEquals("CONFIRMED", unlinked.body().get("situation").asText(), unlinked.body().toString());
        // With no action parameter, the answer reports FOUND and performs LINK, so the link
        // removed above is made again.
        Answer relinked = call("POST", "sync?_action=performAction&mapping=managedUser_systemLdapAccounts&sourceId="
                + id, "{}");
        assertEquals("FOUND", relinked.body().get("situation").asText());
        assertEquals("LINK", relinked.body().get("action").asText());
    }

    @Test
    @Order(Integer.MAX_VALUE) // last: other tests count the mappings
    void reconOfAMappingWithAResultScriptSucceedsAndIsAudited() throws Exception {
        // The name is unique per run, and the sourceQuery selects accounts whose userName equals
        // it. runTargetPhase false skips the target side, and allowEmptySourceSet lets a run with
        // no matching source succeed.
        String name = "result_" + RUN;
        call("PUT", "config/mapping/" + name, "{\"source\":\"system/hr/account\",\"target\":\"managed/user\","
                + "\"runTargetPhase\":false,\"allowEmptySourceSet\":true,\"sourceQuery\":{\"_queryFilter\":"
                + "\"userName eq \\\"" + name + "\\\"\"},"
                + "\"result\":{\"type\":\"text/javascript\",\"source\":\"var x = 1;\"}}");
        // Recon can use the new mapping only once its route is registered, so the test waits for
        // sync/mappings/<name>.
        awaitRoute("sync/mappings/" + name);
        String id = call("POST", "recon?_action=recon&mapping=" + name + "&waitForCompletion=true", null).body()
                .get("_id").asText();
        JsonNode summary = call("GET", "recon/" + id, null).body();
        assertEquals("SUCCESS", summary.get("state").asText(), summary.toString());
        // The run must write exactly one summary audit entry, with the result script configured.
        assertEquals(1, call("GET", filter("audit/recon", "reconId eq \"" + id + "\" and entryType eq \"summary\""),
                null).body().get("resultCount").asInt());
        // Removing the mapping brings the mapping count back to two.
        call("DELETE", "config/mapping/" + name, null);
    }

    @Test
    void reconAssociationsAreAmendedPerRunAndQueriedWithinTheirRun() throws Exception {
        // Two full recons with persistAssociations, each keeping its own association records under
        // its run id.
        String[] runs = new String[2];
        for (int i = 0; i < runs.length; i++) {
            runs[i] = call("POST", "recon?_action=recon&mapping=" + MAPPING + "&persistAssociations=true"
                    + "&waitForCompletion=true", OWN_TARGETS, "X-OpenIDM-Username", "openidm-admin").body()
                    .get("_id").asText();
        }
        String source = RUN + "-fred";
        // fred is created after both runs, so neither run has an entry for him yet.
        account(source, source, "fred@example.com");
        for (String run : runs) {
            // reconById with amendReconAssociation adds fred's entry to the named earlier run.
            // Each of the two runs must then hold exactly one entry for him.
            assertEquals(200, call("POST", "recon?_action=reconById&mapping=" + MAPPING + "&id=" + source
                    + "&amendReconAssociation=" + run + "&waitForCompletion=true", null, "X-OpenIDM-Username",
                    "openidm-admin").status());
            assertEquals(1, call("GET", filter("recon/assoc/" + run + "/entry", "sourceObjectId eq \"" + source
                    + "\""), null).body().get("result").size(), "each run keeps its entry of the source");
        }
        // Queried under runs[0], an or filter must still return only that run's entries, even
        // though CONFIRMED entries exist in the other run.
        JsonNode entries = call("GET", filter("recon/assoc/" + runs[0] + "/entry", "reconId eq \"" + runs[0]
                + "\" or situation eq \"CONFIRMED\""), null).body().get("result");
        assertTrue(entries.size() > 0);
        for (JsonNode entry : entries) {
            assertEquals(runs[0], entry.get("reconId").asText(), "an or filter stays within its run");
        }
    }

    @Test
    void mappingsAreListedAndRead() throws Exception {
        // _queryFilter=true lists every mapping. Two are expected because the temporary mapping of
        // the last test does not exist yet.
        JsonNode mappings = call("GET", "sync/mappings?_queryFilter=true", null).body().get("result");
        assertEquals(2, mappings.size());
        Answer mapping = call("GET", "sync/mappings/" + MAPPING, null);
        assertEquals("system/hr/account", mapping.body().get("source").asText());
        // sourceRouteReady must be true for the mapping's source, system/hr/account.
        assertTrue(mapping.body().get("sourceRouteReady").asBoolean());
        assertEquals(404, call("GET", "sync/mappings/nosuchmapping", null).status());
    }

    @Test
    void reconRouteRefusesUnknownMappingsAndRuns() throws Exception {
        // An unknown or missing mapping and an unknown action answer 400; an unknown run answers
        // 404, both on read and on cancel.
        assertEquals(400, call("POST", "recon?_action=recon&mapping=nosuchmapping", null).status());
        assertEquals(400, call("POST", "recon?_action=recon", null).status(), "no mapping named");
        assertEquals(404, call("GET", "recon/nosuchrun", null).status());
        assertEquals(404, call("POST", "recon/nosuchrun?_action=cancel", null).status());
        assertEquals(400, call("POST", "recon?_action=nosuchaction", null).status());
    }

    @Test
    void reconByIdOfAnAccountMatchingTwoUsersFailsAsAmbiguous() throws Exception {
        String userName = RUN + "-twin";
        String[] twins = new String[2];
        // Both users share one userName, and the account below has the same name.
        for (int i = 0; i < 2; i++) {
            // stored directly, so that no implicit synchronization refuses the second twin
            twins[i] = call("POST", "repo/managed/user?_action=create", "{\"userName\":\"" + userName + "\"}")
                    .body().get("_id").asText();
        }
        account(userName, userName, "twin@example.com");
        // Correlation by userName finds both twins. The one processed source is AMBIGUOUS with a
        // FAILURE status, yet the run itself completes and returns an id.
        String id = call("POST", "recon?_action=reconById&mapping=" + MAPPING + "&id=" + userName
                + "&waitForCompletion=true", null, "X-OpenIDM-Username", "openidm-admin").body().get("_id").asText();
        JsonNode summary = call("GET", "recon/" + id, null).body();
        assertEquals(1, summary.at("/situationSummary/AMBIGUOUS").asInt());
        assertEquals(1, summary.at("/statusSummary/FAILURE").asInt());
        assertEquals(1, summary.at("/progress/source/existing/processed").asInt());
        // The twins were created through repo and are removed the same way.
        for (String twin : twins) {
            call("DELETE", "repo/managed/user/" + twin, null);
        }
    }
}
