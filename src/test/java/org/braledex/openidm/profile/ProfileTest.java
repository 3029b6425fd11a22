/*
 * Checks the profile endpoints of a managed user, reached under profile/managed/user/<id>/. These
 * are the create date taken from stored metadata, a login counter with increment, terms acceptance
 * read and written as a JSON object, and a completeness score over user-editable properties. It
 * also covers the applications related to a user, queried, listed and read one by one.
 */
package org.braledex.openidm.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

        // The profile's createDate equals the one stored in the object's _meta, read through
        // repo/.
        assertEquals(call("GET", "repo/managed/user/" + id, null).body().at("/_meta/createDate").asText(),
                call("GET", profile + "createDate", null).body().asText());

        // toString of the body gives the JSON text, so "0" means the number zero.
        assertEquals("0", call("GET", profile + "loginCount", null).body().toString(), "no login counted yet");
        // Each increment answers the new count: 1, then 2, and a read then gives 2.
        assertEquals(1, call("POST", profile + "loginCount?_action=increment", "{}").body().get("loginCount").asInt());
        assertEquals(2, call("POST", profile + "loginCount?_action=increment", "{}").body().get("loginCount").asInt());
        assertEquals(2, call("GET", profile + "loginCount", null).body().asInt());
        // reset is not an action this endpoint takes, so it is refused with 400.
        assertEquals(400, call("POST", profile + "loginCount?_action=reset", "{}").status());

        // Before any acceptance the endpoint answers 200 with a JSON null body, not 404.
        final Answer none = call("GET", profile + "termsAccepted", null);
        assertEquals(200, none.status(), "no terms accepted yet");
        assertTrue(none.body().isNull(), none.body()::toString);
        final String terms = "{\"termsVersion\":\"2\",\"acceptDate\":\"2026-01-01T00:00:00Z\"}";
        // The terms object is stored as given and read back by its termsVersion.
        assertEquals(200, call("PUT", profile + "termsAccepted", terms).status());
        final JsonNode accepted = call("GET", profile + "termsAccepted", null).body();
        assertEquals("2", accepted.get("termsVersion").asText());

        // givenName, sn and mail of the four user-editable, viewable properties are set
        final JsonNode completeness = call("GET", profile + "completeness", null).body();
        // Three of the four properties are set, so 3 / 4 = 0.75, answered as 75.0.
        assertEquals(75.0, completeness.get("completeness").asDouble());
        // telephoneNumber is the unset property, so it is reported false.
        assertEquals(false, completeness.at("/properties/telephoneNumber").asBoolean());
        // An object type with no profile answers 404.
        assertEquals(404, call("GET", "profile/managed/nothing/" + id + "/completeness", null).status());
    }

    @Test
    void applicationsOfAUser() throws Exception {
        // A bookmark application, with a url and mappingNames, to check which of its fields the
        // profile answers.
        final String app = call("POST", "managed/application?_action=create", "{\"name\":\"Mail\",\"description\":"
                + "\"Web mail\",\"templateName\":\"bookmark\",\"url\":\"https://mail.example.com\","
                + "\"mappingNames\":[\"m\"]}").body().get("_id").asText();
        final String id = UUID.randomUUID().toString();
        // The user is created already related to the application through a reference in
        // applications.
        assertEquals(201, call("PUT", "managed/user/" + id, "{\"userName\":\"" + id + "\",\"givenName\":\"Ann\","
                + "\"sn\":\"Lee\",\"mail\":\"ann@example.com\",\"applications\":[{\"_ref\":"
                + "\"managed/application/" + app + "\"}]}", "If-None-Match", "*").status());
        // effectiveApplications of conf/managed.json lists the applications related to the user
        final String applications = "profile/managed/user/" + id + "/applications";

        // A filter of true matches every related application, and there is one.
        final JsonNode all = call("GET", applications + "?_queryFilter=true", null).body();
        assertEquals(1, all.get("resultCount").asInt());
        assertEquals("https://mail.example.com", all.at("/result/0/url").asText(), "a bookmark keeps its url");
        // mappingNames is left out of what the profile answers for an application.
        assertEquals(false, all.at("/result/0").has("mappingNames"));
        // A filter on another name matches nothing, giving a result count of 0.
        assertEquals(0, call("GET", applications + "?_queryFilter=name%20eq%20%22Chat%22", null).body()
                .get("resultCount").asInt());

        assertEquals("Mail", call("GET", applications + "/" + app, null).body().get("name").asText());
        // An id that names no related application answers 404.
        assertEquals(404, call("GET", applications + "/other", null).status());
    }
}
