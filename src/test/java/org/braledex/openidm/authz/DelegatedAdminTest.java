/*
 * Sets up a delegated administrator once for the whole class. That setup creates an internal role
 * whose single privilege grants VIEW and UPDATE on managed/user, limited to one department. It
 * also creates an internal user related to that role and an authentication entry for that user. It
 * then creates one managed user inside that department and one outside it. The tests act as that
 * user by sending the X-OpenIDM-Username header, and they check query filtering, hidden and
 * read-only attributes, the privilege listings, and a scripted router filter added through
 * config/router. RUN makes every name unique, so repeated runs against one server don't collide,
 * and the static user ids are only set once the @BeforeAll method has run.
 */
package org.braledex.openidm.authz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.UUID;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A delegated administrator (an internal user related to an internal role) whose role grants VIEW and UPDATE on
 * managed/user, filtered to one department, through the delegated-administration filter of conf/router.json and
 * the privilege service, from the program's start.
 */
class DelegatedAdminTest extends ServerTest {

    /**
     * Header that names the caller; call() takes header name/value pairs after the body.
     */
    private static final String USERNAME = "X-OpenIDM-Username";
    private static final String RUN = UUID.randomUUID().toString();
    private static final String SALES = "sales-" + RUN;
    private static String salesUser;
    private static String otherUser;

    /**
     * Creates a managed user whose id and userName are a fresh UUID. If-None-Match * makes the PUT
     * a create, so 201 is required.
     */
    private static String user(String department) throws Exception {
        final String id = UUID.randomUUID().toString();
        assertEquals(201, call("PUT", "managed/user/" + id, "{\"userName\":\"" + id + "\",\"givenName\":\"Ann\","
                + "\"sn\":\"Lee\",\"mail\":\"ann@example.com\",\"department\":\"" + department + "\"}",
                "If-None-Match", "*").status());
        return id;
    }

    @BeforeAll
    static void delegatedAdministrator() throws Exception {
        // The escapes make the filter read /department eq "sales-<RUN>". The access flags mark
        // userName and department read-only and givenName writable, and mail gets no flag at all.
        final String privilege = "{\"path\":\"managed/user\",\"permissions\":[\"VIEW\",\"UPDATE\"],\"actions\":[],"
                + "\"filter\":\"/department eq \\\"" + SALES + "\\\"\",\"accessFlags\":["
                + "{\"attribute\":\"userName\",\"readOnly\":true},{\"attribute\":\"givenName\",\"readOnly\":false},"
                + "{\"attribute\":\"department\",\"readOnly\":true}]}";
        assertEquals(201, call("PUT", "internal/role/" + RUN, "{\"name\":\"" + RUN + "\",\"privileges\":["
                + privilege + "]}", "If-None-Match", "*").status());
        assertEquals(201, call("PUT", "internal/user/" + RUN, "{\"userName\":\"" + RUN + "\"}", "If-None-Match",
                "*").status());
        // Relates the user to the role by posting a reference into the user's roles collection.
        assertEquals(201, call("POST", "internal/user/" + RUN + "/roles?_action=create",
                "{\"_ref\":\"internal/role/" + RUN + "\"}").status());
        // Adds an entry for RUN, with the openidm-authorized role, to the existing users object,
        // so the other entries survive the PUT.
        final ObjectNode config = (ObjectNode) call("GET", "config/authentication", null).body();
        ((ObjectNode) config.get("users")).putObject(RUN).put("component", "internal/user").putArray("roles")
                .add("internal/role/openidm-authorized");
        assertEquals(200, call("PUT", "config/authentication", config.toString()).status());
        // Polls info/login as the new user up to 50 times, 100 ms apart (about 5 s), until it
        // answers 200. The loop does not fail if it runs out; the later assertions would fail
        // instead.
        for (int i = 0; i < 50 && call("GET", "info/login", null, USERNAME, RUN).status() != 200; i++) {
            Thread.sleep(100);
        }
        salesUser = user(SALES);
        otherUser = user("eng-" + RUN);
    }

    @Test
    void delegatedAdministratorIsHeldToItsPrivileges() throws Exception {
        // A filter of true still returns only the sales user, because the privilege's department
        // filter narrows the result.
        final JsonNode query = call("GET", "managed/user?_queryFilter=true", null, USERNAME, RUN).body();
        assertEquals(1, query.get("resultCount").asInt(), query.toString());
        assertEquals(salesUser, query.at("/result/0/_id").asText());

        final Answer read = call("GET", "managed/user/" + salesUser, null, USERNAME, RUN);
        assertEquals(200, read.status());
        // mail carries no access flag, so it is left out of the read.
        assertFalse(read.body().has("mail"), "an attribute without access flag is not shown");
        assertEquals(403, call("GET", "managed/user/" + otherUser, null, USERNAME, RUN).status());
        assertEquals(403, call("PATCH", "managed/user/" + salesUser + "?_fields=givenName,mail", "[]", USERNAME, RUN)
                .status(), "a patch without operations is held to the fields it asks back");

        // userName is read-only, so the PUT is refused, and the detail names userName as the
        // failed attribute.
        final Answer readOnly = call("PUT", "managed/user/" + salesUser, "{\"userName\":\"x\"}", USERNAME, RUN);
        assertEquals(403, readOnly.status());
        assertEquals("userName", readOnly.body().at("/detail/failedPrivilegeRequirements/0/0/attribute").asText());
        // givenName is writable. The later reads, sent without the username header, show the
        // change together with the untouched mail.
        assertEquals(200, call("PUT", "managed/user/" + salesUser, "{\"givenName\":\"Sue\"}", USERNAME, RUN).status());
        assertEquals("Sue", call("GET", "managed/user/" + salesUser, null).body().get("givenName").asText());
        assertEquals("ann@example.com", call("GET", "managed/user/" + salesUser, null).body().get("mail").asText(),
                "the update is merged over the stored object");
    }

    @Test
    void queryFilterParameterOnAllowedAttributesIsAccepted() throws Exception {
        // the privilege's attributes are compared with the filter's fields as pointers (/userName)
        final String filter = "userName%20eq%20%22" + salesUser + "%22";
        // Both _queryFilter and queryFilter are sent and both use userName, which is viewable,
        // giving 200. The next request's queryFilter uses mail, which has no flag, giving 403.
        assertEquals(200, call("GET", "managed/user?_queryFilter=" + filter + "&queryFilter=" + filter, null,
                USERNAME, RUN).status());
        assertEquals(403, call("GET", "managed/user?_queryFilter=true&queryFilter=mail%20pr", null, USERNAME, RUN)
                .status());
    }

    @Test
    void privilegesOfTheCaller() throws Exception {
        // The first listed privilege is managed/user, with the title User.
        final JsonNode list = call("POST", "privilege?_action=listPrivileges", "{}", USERNAME, RUN).body();
        assertEquals("managed/user", list.at("/0/privilegePath").asText(), list.toString());
        assertEquals("User", list.at("/0/title").asText());

        final JsonNode privileges = call("GET", "privilege/managed/user/" + salesUser, null, USERNAME, RUN).body();
        // VIEW lists every flagged attribute in flag order, UPDATE lists only those not read-only,
        // and DELETE is not granted.
        assertEquals("[\"userName\",\"givenName\",\"department\"]", privileges.at("/VIEW/properties").toString());
        assertEquals("[\"givenName\"]", privileges.at("/UPDATE/properties").toString());
        assertFalse(privileges.at("/DELETE/allowed").asBoolean());

        // Without the username header, both privilege calls answer 403.
        assertEquals(403, call("POST", "privilege?_action=listPrivileges", "{}").status());
        assertEquals(403, call("GET", "privilege/managed/user/" + salesUser, null).status());
    }

    @Test
    void routerConfigurationMakesScriptedFilters() throws Exception {
        // Appends a filter for info/ping whose onRequest script throws code 418 with a message
        // built from request.resourcePath.
        final ObjectNode config = (ObjectNode) call("GET", "config/router", null).body();
        ((com.fasterxml.jackson.databind.node.ArrayNode) config.get("filters")).addObject()
                .put("pattern", "info/ping").putObject("onRequest").put("type", "text/javascript")
                .put("source", "throw { code: 418, message: 'no ping ' + request.resourcePath };");
        assertEquals(200, call("PUT", "config/router", config.toString()).status());
        Answer ping = null;
        // Polls up to 50 times, sleeping 100 ms before each GET, until ping answers 418.
        for (int i = 0; i < 50 && (ping == null || ping.status() != 418); i++) {
            Thread.sleep(100);
            ping = call("GET", "info/ping", null);
        }
        // The message shows that the script saw info/ping as request.resourcePath.
        assertEquals("no ping info/ping", ping.body().get("message").asText());
        assertEquals(200, call("GET", "info/version", null).status(), "a path off the pattern passes");
    }
}
