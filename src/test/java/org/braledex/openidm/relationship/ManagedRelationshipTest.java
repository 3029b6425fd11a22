/*
 * Exercises relationship fields of managed users and roles, and the effectiveRoles virtual
 * property derived from them. Objects come from a create helper that posts and answers the
 * server-assigned id. The tests cover edges that carry temporal constraints, roles granted by a
 * condition on the user, membership changed from the role's side, and the scheduler job a role's
 * own temporal constraint creates. Names come from random UUIDs, so objects from earlier runs do
 * not interfere.
 */
package org.braledex.openidm.relationship;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Relationship fields of managed objects, and the relationship-derived virtual property effectiveRoles of
 * conf/managed.json, over HTTP from the program's start.
 */
class ManagedRelationshipTest extends ServerTest {

    /**
     * Unlike the internal-object helper, this one posts at once and does not wait on the route.
     */
    private static String create(String type, String content) throws Exception {
        final Answer created = call("POST", "managed/" + type + "?_action=create", content);
        assertEquals(201, created.status(), created.body().toString());
        return created.body().get("_id").asText();
    }

    private static String role(String id) {
        // A reference body naming a role by its full path, for roles arrays and edge creates.
        return "{\"_ref\":\"managed/role/" + id + "\"}";
    }

    @Test
    void roleWhoseTemporalConstraintIsOutsideItsWindowIsNotEffective() throws Exception {
        final String name = UUID.randomUUID().toString();
        final String current = create("role", "{\"name\":\"" + name + "\"}");
        final String past = create("role", "{\"name\":\"past-" + name + "\"}");
        // The user starts with one edge, to the role without a constraint.
        final String user = create("user", "{\"userName\":\"" + name + "\",\"givenName\":\"Ann\",\"sn\":\"Lee\","
                + "\"mail\":\"ann@example.com\",\"roles\":[" + role(current) + "]}");
        // The second edge carries a temporal constraint in its _refProperties whose window is
        // already over.
        final Answer edge = call("POST", "managed/user/" + user + "/roles?_action=create", "{\"_ref\":\"managed/role/"
                + past + "\",\"_refProperties\":{\"temporalConstraints\":[{\"duration\":"
                + "\"2020-01-01T00:00:00Z/2020-02-01T00:00:00Z\"}]}}");
        assertEquals(201, edge.status(), edge.body().toString());

        final JsonNode read = call("GET", "managed/user/" + user + "?_fields=*,roles", null).body();
        // Both edges are in roles, but effectiveRoles holds only the role whose constraint allows
        // it: 2 against 1.
        assertEquals(2, read.get("roles").size());
        assertEquals(1, read.get("effectiveRoles").size());
        assertEquals("managed/role/" + current, read.at("/effectiveRoles/0/_ref").asText());
        // The edge whose window is over still shows on the role's members side.
        assertEquals("managed/user/" + user, call("GET", "managed/role/" + past + "?_fields=*,members", null)
                .body().at("/members/0/_ref").asText());

        // A remove by array index needs no value; it drops the first element of roles.
        assertEquals(200, call("PATCH", "managed/user/" + user, "[{\"operation\":\"remove\",\"field\":\"/roles/0\"}]")
                .status(), "an element of a relationship array is removed without a value");
        // One of the two edges is left after the remove.
        assertEquals(1, call("GET", "managed/user/" + user + "?_fields=roles", null).body().get("roles").size());
    }

    @Test
    void roleWithAConditionIsGrantedToTheUsersThatMeetIt() throws Exception {
        final String name = UUID.randomUUID().toString();
        final String user = create("user", "{\"userName\":\"" + name + "\",\"givenName\":\"Ann\",\"sn\":\"Lee\","
                + "\"mail\":\"ann@example.com\",\"description\":\"" + name + "\"}");
        // The escaped quotes give the condition /description eq "<name>" in the stored JSON, which
        // matches only this user's description.
        final String role = create("role", "{\"name\":\"" + name + "\",\"condition\":\"/description eq \\\""
                + name + "\\\"\"}");
        // The role shows in roles with no edge created by the test, granted by its condition.
        final JsonNode roles = call("GET", "managed/user/" + user + "?_fields=roles", null).body().get("roles");
        assertEquals(1, roles.size());
        assertEquals("managed/role/" + role, roles.at("/0/_ref").asText());
        assertEquals("conditional", roles.at("/0/_refProperties/_grantType").asText());
        // The edge's id is taken from _refProperties/_id; a conditional grant cannot be removed
        // this way, so the delete answers 400.
        assertEquals(400, call("DELETE", "managed/user/" + user + "/roles/" + roles.at("/0/_refProperties/_id")
                .asText(), null).status(), "a conditional grant is not deleted through the relationship endpoint");

        // Once description no longer meets the condition, the conditional grant goes and roles is
        // empty.
        assertEquals(200, call("PATCH", "managed/user/" + user,
                "[{\"operation\":\"replace\",\"field\":\"description\",\"value\":\"other\"}]").status());
        assertEquals(0, call("GET", "managed/user/" + user + "?_fields=roles", null).body().get("roles").size());
    }

    @Test
    void membershipChangedFromTheRolesSideIsStoredInTheUsersEffectiveRoles() throws Exception {
        final String name = UUID.randomUUID().toString();
        final String role = create("role", "{\"name\":\"" + name + "\"}");
        final String user = create("user", "{\"userName\":\"" + name + "\",\"givenName\":\"Ann\",\"sn\":\"Lee\","
                + "\"mail\":\"ann@example.com\"}");
        // The edge is created from the role's side, through its members subcollection.
        final Answer edge = call("POST", "managed/role/" + role + "/members?_action=create",
                "{\"_ref\":\"managed/user/" + user + "\"}");
        assertEquals(201, edge.status(), edge.body().toString());
        // a query answers the stored object: the vertex stored what its edges now give
        final String stored = "managed/user?_queryFilter=_id%20eq%20%22" + user + "%22&_fields=effectiveRoles";
        // The query answers the stored user, whose effectiveRoles now names the role.
        assertEquals("managed/role/" + role, call("GET", stored, null).body()
                .at("/result/0/effectiveRoles/0/_ref").asText());

        // The edge is deleted from the role's side, by the id in its _refProperties.
        assertEquals(200, call("DELETE", "managed/role/" + role + "/members/"
                + edge.body().at("/_refProperties/_id").asText(), null).status());
        // The stored effectiveRoles is emptied by the delete as well.
        assertEquals(0, call("GET", stored, null).body().at("/result/0/effectiveRoles").size());
    }

    @Test
    void roleWithATemporalConstraintSchedulesTheNotificationOfItsMembers() throws Exception {
        // The role's own temporal constraint has a window in the future, so its start is still to
        // come.
        final String role = create("role", "{\"name\":\"" + UUID.randomUUID() + "\",\"temporalConstraints\":"
                + "[{\"duration\":\"2099-01-01T00:00:00Z/2099-02-01T00:00:00Z\"}]}");
        // The job id is built from the role id, the members property, constraint index 0 and its
        // start.
        final String job = "scheduler/job/managed-role-" + role + "-members-temporalConstraint-0-start";
        // The job's invoke context names the role as the origin of the traversal.
        assertEquals("managed/role/" + role, call("GET", job, null).body()
                .at("/invokeContext/traversalOriginState/originVertexPath").asText());
        assertEquals(200, call("DELETE", "managed/role/" + role, null).status());
        // Deleting the role removes its scheduled job, so a read of it answers 404.
        assertEquals(404, call("GET", job, null).status());
    }
}
