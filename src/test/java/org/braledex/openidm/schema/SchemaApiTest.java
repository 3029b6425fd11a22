/*
 * Runs the schema endpoints over HTTP against the started program. The first test reads the
 * managed user schema under resource version 1.0, reads one property under 2.0, and queries the
 * schema collection. The second test puts a relationship property on the user schema, updates it
 * and deletes it. After each write it reads the schema back from config/managed through
 * userSchemaInConfig, so the stored configuration is checked rather than the PUT response. Those
 * steps must run in order: create with If-None-Match, repeat the create, update with If-Match,
 * then delete.
 */
package org.braledex.openidm.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The schema of the managed objects at schema/*, versions 1.0 and 2.0, over HTTP from the program's start.
 */
class SchemaApiTest extends ServerTest {

    /**
     * These values go in the Accept-API-Version header; the tests use V1 for whole schemas and
     * queries, and V2 for single properties and every write.
     */
    private static final String V1 = "resource=1.0";
    private static final String V2 = "resource=2.0";

    /**
     * Fetches the whole config/managed document on each call, so each check sees the configuration
     * as it stands after the previous request. It returns the schema of the object whose name is
     * user, and fails the test with an AssertionError when there is none.
     */
    private static JsonNode userSchemaInConfig() throws Exception {
        for (JsonNode object : call("GET", "config/managed", null).body().get("objects")) {
            if ("user".equals(object.get("name").asText())) {
                return object.get("schema");
            }
        }
        throw new AssertionError("no managed user in config/managed");
    }

    @Test
    void schemaIsReadAndQueriedInBothVersions() throws Exception {
        final JsonNode v1 = call("GET", "schema/managed/user", null, "Accept-API-Version", V1).body();
        assertEquals("managed/user", v1.get("resourceCollection").asText());
        assertTrue(v1.at("/properties/userName").isObject());
        // Under 2.0 a single property is a sub-path of its object's schema, and its name comes
        // back as _id.
        final JsonNode v2 = call("GET", "schema/managed/user/properties/roles", null, "Accept-API-Version", V2).body();
        assertEquals("roles", v2.get("_id").asText());
        // the reverse property is rebuilt from the role's schema
        assertEquals("array", v2.at("/items/resourceCollection/0/reverseProperty/type").asText());

        // An unknown managed object answers 404 rather than an empty schema.
        assertEquals(404, call("GET", "schema/managed/nothing", null, "Accept-API-Version", V1).status());
        // The percent-encoded filter is resourceCollection sw "managed", so exactly four schemas
        // must have a collection starting with managed.
        final JsonNode query = call("GET", "schema?_queryFilter=resourceCollection%20sw%20%22managed%22", null,
                "Accept-API-Version", V1).body();
        assertEquals(4, query.get("resultCount").asInt());
    }

    @Test
    void relationshipPropertyIsAddedAndRemoved() throws Exception {
        // This asks for a reverse side named mentees, so the server must also add a mentees
        // property to the user schema; both properties are checked below.
        final String property = "{\"type\":\"relationship\",\"reverseRelationship\":true,"
                + "\"reversePropertyName\":\"mentees\",\"resourceCollection\":[{\"path\":\"managed/user\","
                + "\"reverseProperty\":{\"type\":\"array\"}}]}";
        // A bare relationship with none of the reverse settings is refused with 400 before
        // anything is written.
        assertEquals(400, call("PUT", "schema/managed/user/properties/mentor", "{\"type\":\"relationship\"}",
                "Accept-API-Version", V2, "If-None-Match", "*").status());
        // With If-None-Match * the PUT is a create, and it answers 201 while mentor does not yet
        // exist.
        assertEquals(201, call("PUT", "schema/managed/user/properties/mentor", property,
                "Accept-API-Version", V2, "If-None-Match", "*").status());
        assertEquals("relationship", userSchemaInConfig().at("/properties/mentor/type").asText());
        assertEquals("array", userSchemaInConfig().at("/properties/mentees/type").asText());
        // the managed user's schema is registered anew
        assertEquals("mentees", call("GET", "schema/managed/user/properties/mentees", null,
                "Accept-API-Version", V2).body().get("_id").asText());
        // The same create, repeated now that mentor exists, fails its If-None-Match precondition
        // with 412.
        assertEquals(412, call("PUT", "schema/managed/user/properties/mentor", property,
                "Accept-API-Version", V2, "If-None-Match", "*").status());
        // Two updates in a row, each marking mentor required under a different title. They check
        // that a property with a reverse side can be updated more than once.
        for (int i = 0; i < 2; i++) {
            // The replace puts title and required before the first type key. On the first pass the
            // body starts {"title":"Mentor 0","required":true,"type":"relationship".
            final String required = property.replace("{\"type\"", "{\"title\":\"Mentor " + i + "\",\"required\":true,"
                    + "\"type\"");
            assertEquals(200, call("PUT", "schema/managed/user/properties/mentor", required,
                    "Accept-API-Version", V2, "If-Match", "*").status(), "an update of a property with a reverse side");
        }
        // Counts occurrences of mentor in the schema's required array. Two required updates must
        // leave it listed exactly once, not twice.
        int named = 0;
        for (JsonNode name : userSchemaInConfig().get("required")) {
            named += "mentor".equals(name.asText()) ? 1 : 0;
        }
        assertEquals(1, named, "a required property is listed once");

        // Deleting mentor must also remove its reverse property mentees, as the next two lines
        // check.
        assertEquals(200, call("DELETE", "schema/managed/user/properties/mentor", null,
                "Accept-API-Version", V2).status());
        assertFalse(userSchemaInConfig().get("properties").has("mentor"));
        assertFalse(userSchemaInConfig().get("properties").has("mentees"));
    }
}
