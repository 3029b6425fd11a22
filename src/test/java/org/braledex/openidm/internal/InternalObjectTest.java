/*
 * Exercises internal user and role objects over HTTP against the running program. The create
 * helper waits on the collection's route, posts a create and answers the server-assigned id. Each
 * test builds its objects with it, then probes relationship edges, field-selected reads, patches
 * and full updates. Every name is derived from a random UUID, so objects left by earlier runs do
 * not collide with a test's own. The two tests share no state beyond the server.
 */
package org.braledex.openidm.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The internal objects of conf/internal.json and their relationships, over HTTP from the program's start.
 */
class InternalObjectTest extends ServerTest {

    private static String create(String type, String content) throws Exception {
        // Waits on the collection's route with a filter that matches nothing, so the create below
        // is only sent once the route answers.
        awaitRoute("internal/" + type + "?_queryFilter=false");
        final Answer created = call("POST", "internal/" + type + "?_action=create", content);
        // The answer's body is the failure message, so a refused create shows the server's own
        // error.
        assertEquals(201, created.status(), created.body().toString());
        return created.body().get("_id").asText();
    }

    @Test
    void roleAddedThroughTheRelationshipEndpointShowsOnBothSidesUntilItsEdgeIsDeleted() throws Exception {
        final String name = UUID.randomUUID().toString();
        final String role = create("role", "{\"name\":\"" + name + "\"}");
        // A second role exists, so the single element checked below must be the linked role and
        // not merely the only role there is.
        create("role", "{\"name\":\"other-" + name + "\"}");
        final String user = create("user", "{\"userName\":\"" + name + "\",\"password\":\"secret123\"}");

        // POST on the user's roles subcollection creates one edge; the reference names the role by
        // its full path.
        final Answer edge = call("POST", "internal/user/" + user + "/roles?_action=create",
                "{\"_ref\":\"internal/role/" + role + "\"}");
        assertEquals(201, edge.status(), edge.body().toString());
        // The field list asks for every plain field plus the relationship field roles.
        final JsonNode read = call("GET", "internal/user/" + user + "?_fields=*,roles", null).body();
        assertEquals(1, read.get("roles").size());
        assertEquals("internal/role/" + role, read.at("/roles/0/_ref").asText());
        // The same edge read from the role's members side points back at the user.
        final JsonNode reverse = call("GET", "internal/role/" + role + "?_fields=*,members", null).body();
        assertEquals("internal/user/" + user, reverse.at("/members/0/_ref").asText());

        // The edge is deleted by the id its create answered, not by the role's id; the role object
        // itself stays.
        assertEquals(200, call("DELETE", "internal/user/" + user + "/roles/" + edge.body().get("_id").asText(),
                null).status());
        assertEquals(0, call("GET", "internal/user/" + user + "?_fields=*,roles", null).body().get("roles").size());
        assertEquals(0, call("GET", "internal/role/" + role + "?_fields=*,members", null).body().get("members")
                .size());
        // A random UUID names no role, so the edge it would point to is refused with 400.
        assertEquals(400, call("POST", "internal/user/" + user + "/roles?_action=create",
                "{\"_ref\":\"internal/role/" + UUID.randomUUID() + "\"}").status(), "a role that does not exist");
    }

    @Test
    void patchIsCheckedAgainstThePoliciesOfTheSchema() throws Exception {
        final String name = UUID.randomUUID().toString();
        final String user = create("user", "{\"userName\":\"" + name + "\",\"password\":\"secret123\"}");

        // The new userName still meets the schema's policies, so the patch is accepted.
        final Answer patched = call("PATCH", "internal/user/" + user,
                "[{\"operation\":\"replace\",\"field\":\"userName\",\"value\":\"x" + name + "\"}]");
        assertEquals(200, patched.status(), patched.body().toString());
        assertEquals("x" + name, call("GET", "internal/user/" + user, null).body().get("userName").asText());

        // Removing userName breaks its REQUIRED policy: 403, with the failed property and
        // requirement as the first entries of the detail arrays read below.
        final Answer refused = call("PATCH", "internal/user/" + user, "[{\"operation\":\"remove\",\"field\":\"userName\"}]");
        assertEquals(403, refused.status());
        assertEquals("userName", refused.body().at("/detail/failedPolicyRequirements/0/property").asText());
        assertEquals("REQUIRED", refused.body().at("/detail/failedPolicyRequirements/0/policyRequirements/0/"
                + "policyRequirement").asText());
        // A password value that the policies reject makes the patch fail as a whole with 403.
        assertEquals(403, call("PATCH", "internal/user/" + user,
                "[{\"operation\":\"replace\",\"field\":\"password\",\"value\":\"short\"}]").status());

        // A PUT that carries userName alone; the stored object is then read through repo/, which
        // answers the password as it is stored.
        assertEquals(200, call("PUT", "internal/user/" + user, "{\"userName\":\"y" + name + "\"}").status());
        assertEquals("secret123", call("GET", "repo/internal/user/" + user, null).body().get("password").asText(),
                "an update without the private property keeps it");
    }
}
