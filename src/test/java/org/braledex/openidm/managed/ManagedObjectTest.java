/*
 * Exercises the managed objects of conf/managed.json over HTTP. Users are created from the fixed
 * body user() builds, then read, conditionally updated, queried and deleted. Roles are created
 * with server-assigned ids. A new object type is added by rewriting config/managed, and
 * create-date metadata and relationship fields are checked on reads. Reads through managed/ show
 * what HTTP callers see, and reads through repo/ show what is stored; the tests compare the two.
 */
package org.braledex.openidm.managed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * The managed objects of conf/managed.json, over HTTP from the program's start.
 */
class ManagedObjectTest extends ServerTest {

    private static String user(String userName) {
        // The body is built by concatenation with userName inserted unescaped, so callers pass
        // UUIDs. Tests derive variants with String.replace on this exact text, such as dropping
        // the password fragment, so its spelling matters.
        return "{\"userName\":\"" + userName + "\",\"givenName\":\"Ann\",\"sn\":\"Lee\",\"mail\":\"ann@example.com\","
                + "\"password\":\"secret\"}";
    }

    @Test
    void userIsCreatedReadUpdatedAndQueried() throws Exception {
        final String id = UUID.randomUUID().toString();
        // The body has one closing brace, so the replace appends manager at its end; a plain
        // string where a reference is due gives 400, and nothing is created, as the 201 that
        // follows shows.
        assertEquals(400, call("PUT", "managed/user/" + id, user(id).replace("}", ",\"manager\":\"bob\"}"),
                "If-None-Match", "*").status(), "a relationship value must be a reference");
        // If-None-Match * makes this PUT create-only, so 201 confirms a new object under the
        // client's id.
        final Answer created = call("PUT", "managed/user/" + id, user(id), "If-None-Match", "*");
        assertEquals(201, created.status());
        // the onCreate script of conf/managed.json and the schema's default
        assertEquals("Ann Lee", created.body().get("displayName").asText());
        assertEquals("active", created.body().get("accountStatus").asText());

        final JsonNode read = call("GET", "managed/user/" + id, null).body();
        assertEquals(id, read.get("userName").asText());
        // The password stays in the repository even though the HTTP read leaves it out.
        assertFalse(read.has("password"), "a private property is hidden from HTTP callers");
        // stored encrypted, as its schema's encryption asks
        final JsonNode password = call("GET", "repo/managed/user/" + id, null).body().get("password");
        // The stored password is a $crypto object, whose purpose names the encryption the schema
        // asks for.
        assertEquals("idm.password.encryption", password.at("/$crypto/value/purpose").asText());
        // With _fields=userName, the answer carries that field and not the others.
        assertFalse(call("GET", "managed/user/" + id + "?_fields=userName", null).body().has("givenName"));

        // The changed body has a new mail and no password, to show a full update without the
        // private property.
        final String changed = user(id).replace("ann@example.com", "lee@example.com")
                .replace(",\"password\":\"secret\"", "");
        // "99" is not the current revision, so the conditional update is refused with 412 and
        // nothing is written.
        assertEquals(412, call("PUT", "managed/user/" + id, changed, "If-Match", "\"99\"").status());
        // The revision read earlier is current, so the update is accepted; it goes in quotes, as
        // an ETag value.
        final Answer updated = call("PUT", "managed/user/" + id, changed, "If-Match",
                "\"" + read.get("_rev").asText() + "\"");
        assertEquals(200, updated.status());
        // The whole encrypted node is unchanged, so the update neither dropped nor re-encrypted
        // the password.
        assertEquals(password, call("GET", "repo/managed/user/" + id, null).body().get("password"),
                "an update without the private property keeps it");

        // The URL-encoded filter reads userName eq "<id>", which matches only this user.
        final JsonNode query = call("GET", "managed/user?_queryFilter=userName%20eq%20%22" + id + "%22", null).body();
        assertEquals(1, query.get("resultCount").asInt());
        assertEquals("lee@example.com", query.at("/result/0/mail").asText());

        assertEquals(200, call("DELETE", "managed/user/" + id, null).status());
        // After the delete, a read of the same id answers 404.
        assertEquals(404, call("GET", "managed/user/" + id, null).status());
    }

    @Test
    void objectWithoutClientIdAndChangedConfiguration() throws Exception {
        final String name = "r" + UUID.randomUUID();
        // POST with _action=create lets the server choose the id, which the read below uses.
        final Answer created = call("POST", "managed/role?_action=create", "{\"name\":\"" + name + "\"}");
        assertEquals(201, created.status());
        assertEquals(name, call("GET", "managed/role/" + created.body().get("_id").asText(), null)
                .body().get("name").asText());

        // a new object type in config/managed is served once the configuration changes: its script calls the
        // router, its property's onStore script changes the value, and its strict schema refuses other properties
        final ObjectNode config = (ObjectNode) call("GET", "config/managed", null).body();
        // Adds a device entry to the objects array of the configuration read above.
        final ObjectNode device = ((ArrayNode) config.get("objects")).addObject().put("name", "device");
        // The onCreate script reads the role created above by id and copies its name into the new
        // object's role field.
        device.putObject("onCreate").put("type", "text/javascript").put("source",
                "object.role = openidm.read('managed/role/" + created.body().get("_id").asText() + "').name;");
        // additionalProperties false makes the schema strict, so properties it does not list are
        // refused.
        final ObjectNode schema = device.putObject("schema").put("additionalProperties", false);
        schema.putObject("properties").putObject("role").put("type", "string");
        ((ObjectNode) schema.get("properties")).putObject("serial").put("type", "string").putObject("onStore")
                .put("type", "text/javascript").put("source", "value.toUpperCase()");
        // The create that follows is sent as soon as this PUT answers, with no wait on the route.
        assertEquals(200, call("PUT", "config/managed?waitForCompletion=true", config.toString()).status());

        final JsonNode stored = call("POST", "managed/device?_action=create", "{\"serial\":\"ab1\"}").body();
        // The onStore script upper-cases the serial, so "ab1" is stored as "AB1".
        assertEquals("AB1", stored.get("serial").asText());
        assertEquals(name, stored.get("role").asText());
        // color is not in the strict schema, so the create is refused with 400.
        assertEquals(400, call("POST", "managed/device?_action=create", "{\"color\":\"red\"}").status());
        final String stale = "managed/device/" + UUID.randomUUID();
        // Written through repo/, the object keeps the color property that the schema refuses.
        assertEquals(201, call("PUT", "repo/" + stale, "{\"serial\":\"CD2\",\"color\":\"red\"}", "If-None-Match",
                "*").status());
        // A patch through managed/ runs onStore on serial, so "ef3" becomes "EF3".
        final JsonNode patched = call("PATCH", stale, "[{\"operation\":\"replace\",\"field\":\"serial\","
                + "\"value\":\"ef3\"}]").body();
        assertEquals("EF3", patched.get("serial").asText());
        assertFalse(patched.has("color"), "a patch answers the schema's properties alone");
    }

    @Test
    void userKeepsItsCreateDateWhichTheMetaServiceReturns() throws Exception {
        final String id = UUID.randomUUID().toString();
        assertEquals(201, call("PUT", "managed/user/" + id, user(id), "If-None-Match", "*").status());
        // The create date is read from the stored object's _meta, which managed/ reads do not
        // show.
        final String createDate = call("GET", "repo/managed/user/" + id, null).body().at("/_meta/createDate").asText();
        assertFalse(createDate.isEmpty());
        // Even when the field list asks for _meta, the answer leaves it out.
        assertFalse(call("GET", "managed/user/" + id + "?_fields=*,_meta", null).body().has("_meta"),
                "the meta data is private");

        final JsonNode read = call("GET", "managed/user/" + id, null).body();
        // The replace is case-sensitive and the mail value is lower-case, so only givenName
        // changes.
        final String changed = user(id).replace("Ann", "Anna");
        assertEquals(200, call("PUT", "managed/user/" + id, changed, "If-Match",
                "\"" + read.get("_rev").asText() + "\"").status());
        // through MetaService and the object type's create-date behaviour
        assertEquals(createDate, call("GET", "profile/managed/user/" + id + "/createDate", null).body().asText());
        final JsonNode meta = call("GET", "repo/managed/user/" + id, null).body().get("_meta");
        // The update records the date of the last change in _meta.
        assertTrue(meta.at("/lastChanged/date").isTextual());
        // With no login counted yet, the first increment answers a count of 1.
        assertEquals(1, call("POST", "profile/managed/user/" + id + "/loginCount?_action=increment", "{}")
                .body().get("loginCount").asInt());
    }

    @Test
    void relationshipFieldsAreReadWhenAskedFor() throws Exception {
        final String id = UUID.randomUUID().toString();
        assertEquals(201, call("PUT", "managed/user/" + id, user(id), "If-None-Match", "*").status());
        assertEquals(201, call("PUT", "managed/role/r" + id, "{\"name\":\"r" + id + "\"}", "If-None-Match", "*")
                .status());
        // The edge is written straight to repo/relationships: its first side is the user's roles
        // property, its second the role's members property, with no edge properties.
        assertEquals(201, call("POST", "repo/relationships?_action=create", "{\"firstResourceCollection\":"
                + "\"managed/user\",\"firstResourceId\":\"" + id + "\",\"firstPropertyName\":\"roles\","
                + "\"secondResourceCollection\":\"managed/role\",\"secondResourceId\":\"r" + id + "\","
                + "\"secondPropertyName\":\"members\",\"properties\":{}}").status());

        // Relationship fields are left out of a read unless the field list names them.
        assertFalse(call("GET", "managed/user/" + id, null).body().has("roles"), "not returned by default");
        assertEquals("managed/role/r" + id, call("GET", "managed/user/" + id + "?_fields=userName,roles", null)
                .body().at("/roles/0/_ref").asText());
        assertEquals("r" + id, call("GET", "managed/user/" + id + "?_fields=roles/*", null)
                .body().at("/roles/0/name").asText());
        // The same edge read from the role side points back at the user.
        assertEquals("managed/user/" + id, call("GET", "managed/role/r" + id + "?_fields=members", null)
                .body().at("/members/0/_ref").asText());
    }
}
