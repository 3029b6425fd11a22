/*
 * Tests the JDBC repository end to end by sending CRUD, query, action and command requests through
 * the inherited call helper and then checking the resulting rows directly over JDBC against the
 * openidm database. Each test builds its collection or mapping name with fresh(), so rows left by
 * earlier runs never match its assertions. put creates objects and returns their revision, which
 * later If-Match updates use to test optimistic concurrency. Relationship fields are read through
 * the internal router with reflection, because the context and request types are looked up by name
 * through bundleClass instead of being imported.
 */
package org.braledex.openidm.repo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceReference;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The JDBC repository on MariaDB, configured by conf/repo.jdbc.json, from the program's start.
 */
class RepositoryTest extends ServerTest {

    /** A name no earlier run used. */
    static String fresh() {
        // A UUID's text is 32 hex digits plus four dashes; with the dashes removed and 12 digits
        // kept behind a "t", the name is 13 characters, for example "t3f9a0c12b7de".
        return "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    static String query(String path, String filter, String more) {
        // Only the filter is URL-encoded; the extra parameters in more are appended as given, so
        // callers must encode their own values, as the cookie is encoded before it is sent back.
        return path + "?_queryFilter=" + URLEncoder.encode(filter, UTF_8) + more;
    }

    static List<String> ids(JsonNode queryAnswer) {
        final List<String> ids = new ArrayList<>();
        // Expects a query answer with a "result" array whose entries each carry an "_id"; the ids
        // keep the order the server returned, so sort assertions can compare them as a list.
        queryAnswer.get("result").forEach(object -> ids.add(object.get("_id").asText()));
        return ids;
    }

    /** The first column of each row a query of the repository's database answers. */
    static List<String> sql(String select, String... params) throws Exception {
        // Opens a new connection for each call and closes it with the statement and result set, so
        // nothing is shared between calls. Each param is bound as a string to the placeholder at
        // its 1-based position.
        final List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/openidm", "root", "");
                PreparedStatement statement = connection.prepareStatement(select)) {
            for (int i = 0; i < params.length; i++) {
                statement.setString(i + 1, params[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    rows.add(resultSet.getString(1));
                }
            }
        }
        return rows;
    }

    static String put(String path, String body) throws Exception {
        // With If-None-Match set to *, the PUT may only create, so it fails with 412 when the
        // object already exists. The returned _rev is what later If-Match calls must present.
        final Answer answer = call("PUT", path, body, "If-None-Match", "*");
        assertEquals(201, answer.status(), answer.body()::toString);
        return answer.body().get("_rev").asText();
    }

    @Test
    void managedObjectsAreCreatedReadUpdatedPatchedAndDeleted() throws Exception {
        final String type = "managed/" + fresh();
        final String coll = "repo/" + type;
        final String rev = put(coll + "/alice", "{\"name\":\"Alice\",\"age\":30}");
        // A second create-only PUT to the same id is refused with 412 and does not overwrite
        // Alice.
        assertEquals(412, call("PUT", coll + "/alice", "{}", "If-None-Match", "*").status());
        // A POST with the create action lets the server choose the id, which is read back from the
        // answer.
        final Answer posted = call("POST", coll + "?_action=create", "{\"name\":\"Bob\"}");
        assertEquals(201, posted.status());
        assertEquals("Bob", call("GET", coll + "/" + posted.body().get("_id").asText(), null).body().get("name").asText());

        assertEquals(30, call("GET", coll + "/alice", null).body().get("age").asInt());
        final Answer updated = call("PUT", coll + "/alice", "{\"name\":\"Alice\",\"age\":31}", "If-Match", rev);
        assertEquals(200, updated.status());
        assertNotEquals(rev, updated.body().get("_rev").asText());
        // The revision from the first put is stale after the update above, so this If-Match write
        // is refused with 412.
        assertEquals(412, call("PUT", coll + "/alice", "{\"age\":99}", "If-Match", rev).status());
        final String patch = "[{\"operation\":\"replace\",\"field\":\"/age\",\"value\":32}]";
        assertEquals(32, call("PATCH", coll + "/alice", patch).body().get("age").asInt());

        // Reads the stored JSON from the managedobjects table joined to objecttypes, which
        // confirms that the patched age reached the database and that the patch left name
        // unchanged.
        final String stored = "SELECT m.fullobject FROM managedobjects m JOIN objecttypes t ON t.id = m.objecttypes_id"
                + " WHERE t.objecttype = ? AND m.objectid = ?";
        final JsonNode row = MAPPER.readTree(sql(stored, type, "alice").get(0));
        assertEquals(32, row.get("age").asInt());
        assertEquals("Alice", row.get("name").asText());

        assertEquals(200, call("DELETE", coll + "/alice", null).status());
        assertEquals(404, call("GET", coll + "/alice", null).status());
        // After the delete, no row is left for the type and id.
        assertEquals(List.of(), sql(stored, type, "alice"));
    }

    @Test
    void queriesSortPageAndCount() throws Exception {
        final String coll = "repo/managed/" + fresh();
        for (int i = 0; i < 5; i++) {
            // The age is 20 + (i*3)%5, so i = 0..4 give 0, 3, 6%5 = 1, 9%5 = 4 and 12%5 = 2, which
            // produces the ages listed below.
            put(coll + "/o" + i, "{\"name\":\"n" + i + "\",\"age\":" + (20 + (i * 3) % 5) + "}");
        }
        // ages: o0 20, o1 23, o2 21, o3 24, o4 22
        final JsonNode first = call("GET", query(coll, "age gt 20", "&_sortKeys=-age&_pageSize=2"
                + "&_totalPagedResultsPolicy=EXACT"), null).body();
        // Filtering on age gt 20 drops o0 and leaves 4 objects; sorted by descending age they are
        // o3 24, o1 23, o4 22, o2 21, so the first page of two holds o3 and o1 and the exact total
        // is 4.
        assertEquals(List.of("o3", "o1"), ids(first));
        assertEquals(4, first.get("totalPagedResults").asInt());
        final String cookie = first.get("pagedResultsCookie").asText();
        // Sending the first page's cookie back with the same filter, sort and page size continues
        // from where the first page stopped.
        final JsonNode second = call("GET", query(coll, "age gt 20", "&_sortKeys=-age&_pageSize=2"
                + "&_pagedResultsCookie=" + URLEncoder.encode(cookie, UTF_8)), null).body();
        assertEquals(List.of("o4", "o2"), ids(second));
        // The second page ends the results, so its cookie is null instead of pointing to a further
        // page.
        assertTrue(second.get("pagedResultsCookie").isNull());
        final JsonNode byOffset = call("GET", query(coll, "age gt 20", "&_sortKeys=-age&_pageSize=2"
                + "&_pagedResultsOffset=2"), null).body();
        // Skipping 2 results by offset gives the same page as following the cookie.
        assertEquals(List.of("o4", "o2"), ids(byOffset));

        final JsonNode allIds = call("GET", coll + "?_queryId=query-all-ids&_totalPagedResultsPolicy=EXACT", null).body();
        assertEquals(List.of("o0", "o1", "o2", "o3", "o4"), ids(allIds));
        assertEquals(5, allIds.get("totalPagedResults").asInt());
        // The query-all-ids query returns bare ids, so its results lack the stored name field.
        assertFalse(allIds.get("result").get(0).has("name"));
    }

    @Test
    void queriesRefuseWhatTheyCannotRun() throws Exception {
        final String coll = "repo/managed/" + fresh();
        put(coll + "/o1", "{}");
        put(coll + "/o2", "{}");
        final String cookie = call("GET", query(coll, "true", "&_pageSize=1"), null).body()
                .get("pagedResultsCookie").asText();
        // Asking for a page both by offset and by cookie is refused with 400, and so are a
        // negative page size and an unknown query id.
        assertEquals(400, call("GET", query(coll, "true", "&_pageSize=1&_pagedResultsOffset=1&_pagedResultsCookie="
                + URLEncoder.encode(cookie, UTF_8)), null).status());
        assertEquals(400, call("GET", query(coll, "true", "&_pageSize=-1"), null).status());
        assertEquals(400, call("GET", coll + "?_queryId=no-such-query", null).status());
    }

    @Test
    void collectionsAreStoredInTheirMappedTablesAndFieldsIndexedAsConfigured() throws Exception {
        final String id = fresh();
        put("repo/managed/" + id + "/o", "{\"name\":\"n\",\"password\":\"secret\"}");
        put("repo/internal/" + id + "/o", "{}");
        put("repo/" + id + "/o", "{}");
        put("repo/recon/assoc/entry/view/" + id, "{\"name\":\"viewed\"}");
        // %s is filled in with the table to check; the LIKE pattern "%" + id matches any object
        // type ending in the fresh id.
        final String typeOf = "SELECT t.objecttype FROM %s m JOIN objecttypes t ON t.id = m.objecttypes_id"
                + " WHERE t.objecttype LIKE ? ORDER BY t.objecttype";
        // Each prefix lands in its own table: managed/ in managedobjects, internal/ in
        // internalobjects, and an unprefixed collection in genericobjects. Each table holds only
        // its own type.
        assertEquals(List.of("managed/" + id), sql(String.format(typeOf, "managedobjects"), "%" + id));
        assertEquals(List.of("internal/" + id), sql(String.format(typeOf, "internalobjects"), "%" + id));
        assertEquals(List.of(id), sql(String.format(typeOf, "genericobjects"), "%" + id));
        // an alias names the collection it stands for
        assertEquals("viewed", call("GET", "repo/recon/assoc/entry/" + id, null).body().get("name").asText());

        // /password is kept in the object but not made searchable
        assertEquals(List.of("/name"), sql("SELECT p.propkey FROM managedobjectproperties p JOIN managedobjects m"
                + " ON m.id = p.managedobjects_id JOIN objecttypes t ON t.id = m.objecttypes_id"
                + " WHERE t.objecttype = ? ORDER BY p.propkey", "managed/" + id));
        // The unindexed field is still returned on read, while the filter on it below matches
        // nothing and the indexed name field still finds the object.
        assertEquals("secret", call("GET", "repo/managed/" + id + "/o", null).body().get("password").asText());
        assertEquals(List.of(), ids(call("GET", query("repo/managed/" + id, "password eq \"secret\"", ""), null)
                .body()));
        assertEquals(List.of("o"), ids(call("GET", query("repo/managed/" + id, "name eq \"n\"", ""), null).body()));
    }

    @Test
    void linksAreKeptInTheirOwnTableAndRemovedByTheirCommand() throws Exception {
        final String mapping = fresh();
        final String link = "{\"linkType\":\"" + mapping + "\",\"linkQualifier\":\"default\",\"firstId\":\"%s\","
                + "\"secondId\":\"%s\"}";
        // The link id is the mapping name followed by "a", which the direct SQL check below uses
        // as its objectid.
        final String rev = put("repo/link/" + mapping + "a", String.format(link, "a1", "a2"));
        final Answer posted = call("POST", "repo/link?_action=create", String.format(link, "b1", "b2"));
        assertEquals(201, posted.status());
        assertEquals("b2", call("GET", "repo/link/" + posted.body().get("_id").asText(), null).body()
                .get("secondId").asText());
        // Link fields are stored in their own columns of the links table rather than as a JSON
        // object, so plain SQL can match firstid, linktype, linkqualifier and secondid.
        assertEquals(List.of("a1"), sql("SELECT firstid FROM links WHERE objectid = ? AND linktype = ?"
                + " AND linkqualifier = 'default' AND secondid = 'a2'", mapping + "a", mapping));

        final JsonNode found = call("GET", query("repo/link", "linkType eq \"" + mapping + "\"",
                "&_sortKeys=-firstId&_totalPagedResultsPolicy=EXACT"), null).body();
        // Both links of this mapping match, the one created by put and the one created by POST;
        // sorting by descending firstId puts b1 before a1.
        assertEquals(2, found.get("totalPagedResults").asInt());
        assertEquals("b1", found.at("/result/0/firstId").asText());
        assertEquals("a1", found.at("/result/1/firstId").asText());
        // a field the table does not map matches nothing
        assertEquals(List.of(), ids(call("GET", query("repo/link", "nosuchfield eq \"x\"", ""), null).body()));

        final String changed = String.format(link, "a1", "a3");
        assertEquals(200, call("PUT", "repo/link/" + mapping + "a", changed, "If-Match", rev).status());
        // The first update changed the revision, so repeating it with the old rev is refused with
        // 412.
        assertEquals(412, call("PUT", "repo/link/" + mapping + "a", changed, "If-Match", rev).status());

        // The command's id and its mapping parameter are both passed in the query string; the
        // answer reports how many rows it deleted, here both links.
        final Answer removed = call("POST", "repo/link?_action=command&commandId=delete-mapping-links&mapping="
                + mapping, null);
        assertEquals(200, removed.status());
        assertEquals(2, removed.body().get("rows").asInt());
        assertEquals(List.of(), sql("SELECT objectid FROM links WHERE linktype = ?", mapping));
    }

    @Test
    void commandsRunByEitherFormAndNeedTheirParameters() throws Exception {
        final String mapping = fresh();
        put("repo/link/" + mapping, "{\"linkType\":\"" + mapping + "\",\"linkQualifier\":\"q\",\"firstId\":\"f\","
                + "\"secondId\":\"s\"}");
        // A command with no commandId, the named command with no mapping, and an unknown action
        // are each refused with 400, and the check below confirms that the link survived all
        // three.
        assertEquals(400, call("POST", "repo/link?_action=command&mapping=" + mapping, null).status());
        assertEquals(400, call("POST", "repo/link?_action=delete-mapping-links", null).status());
        assertEquals(400, call("POST", "repo/link?_action=no-such-command", null).status());
        assertEquals(List.of(mapping), sql("SELECT objectid FROM links WHERE linktype = ?", mapping));
        // The same command also runs when named directly as the action with its mapping given in
        // the JSON body.
        final Answer removed = call("POST", "repo/link?_action=delete-mapping-links", "{\"mapping\":\"" + mapping + "\"}");
        assertEquals(1, removed.body().get("rows").asInt());
    }

    // ---- relationships, read through the internal router

    /** Reads an object through the program's internal router, asking for these relationship fields. */
    static JsonNode readWithRelationships(String path, List<String> fields, List<String> expanded,
            List<String> singletons) throws Exception {
        // Finds the router's connection factory by interface name and component name, and uses the
        // first match.
        final ServiceReference<?>[] references = launcher.getBundleContext().getAllServiceReferences(
                "org.braledex.json.resource.ConnectionFactory", "(component.name=org.braledex.openidm.router.internal)");
        final Object factory = launcher.getBundleContext().getService(references[0]);
        final Class<?> contextType = bundleClass("org.braledex.services.context.Context");
        final Object root = bundleClass("org.braledex.services.context.RootContext").getConstructor().newInstance();
        // Wraps a root context in the relationship schema context, passing the relationship fields
        // to return, the ones to expand, and the ones that hold a single reference rather than a
        // list.
        final Object context = bundleClass("org.braledex.openidm.repo.util.RelationshipSchemaContext")
                .getConstructor(contextType, java.util.Collection.class, java.util.Collection.class,
                        java.util.Collection.class)
                .newInstance(root, fields, expanded, singletons);
        final Object request = bundleClass("org.braledex.json.resource.Requests")
                .getMethod("newReadRequest", String.class).invoke(null, path);
        // Reads through a connection from the factory, then converts the response content's object
        // to a JsonNode with MAPPER.
        final Object response = callMethod(callMethod(factory, "getConnection"), "read", context, request);
        final Object content = callMethod(callMethod(response, "getContent"), "getObject");
        return MAPPER.valueToTree(content);
    }

    @Test
    void relationshipIsReadWithItsReference() throws Exception {
        final String type = "managed/" + fresh();
        put("repo/" + type + "/a", "{\"name\":\"A\"}");
        put("repo/" + type + "/b", "{\"name\":\"B\"}");
        // The edge points from a's manager field to b, with b's reports field as the reverse side,
        // and carries one extra property.
        final String edge = MAPPER.writeValueAsString(Map.of("firstResourceCollection", type, "firstResourceId", "a",
                "firstPropertyName", "manager", "secondResourceCollection", type, "secondResourceId", "b",
                "secondPropertyName", "reports", "properties", Map.of("since", "2020")));
        final JsonNode stored = call("POST", "repo/relationships?_action=create", edge).body();
        final String edgeId = stored.get("_id").asText();
        // The relationships table stores each end's collection and id in its own columns.
        assertEquals(List.of(type), sql("SELECT firstresourcecollection FROM relationships WHERE objectid = ?"
                + " AND firstresourceid = 'a' AND secondresourceid = 'b'", edgeId));

        // manager is requested and declared a singleton but not expanded, so a gets a single
        // reference object instead of a list.
        final JsonNode a = readWithRelationships("repo/" + type + "/a", List.of("manager"), List.of(),
                List.of("manager"));
        assertEquals("A", a.get("name").asText());
        final JsonNode manager = a.get("manager");
        assertEquals(type + "/b", manager.get("_ref").asText());
        assertEquals(type, manager.get("_refResourceCollection").asText());
        assertEquals("b", manager.get("_refResourceId").asText());
        // _refProperties holds the edge's own id, revision and extra properties, not those of b.
        assertEquals(edgeId, manager.at("/_refProperties/_id").asText());
        assertEquals(stored.get("_rev").asText(), manager.at("/_refProperties/_rev").asText());
        assertEquals("2020", manager.at("/_refProperties/since").asText());
        // The reference is not expanded, so b's own fields such as name are absent.
        assertFalse(manager.has("name"));
    }

    @Test
    void relationshipFieldsFollowEdgesFromEitherEndAndExpand() throws Exception {
        final String type = "managed/" + fresh();
        for (String id : List.of("a", "b", "c")) {
            put("repo/" + type + "/" + id, "{\"name\":\"" + id.toUpperCase() + "\"}");
        }
        for (String report : List.of("b", "c")) {
            // Each edge has the report as its first end with field manager, and a as its second
            // end with field reports.
            assertEquals(201, call("POST", "repo/relationships?_action=create", MAPPER.writeValueAsString(Map.of(
                    "firstResourceCollection", type, "firstResourceId", report, "firstPropertyName", "manager",
                    "secondResourceCollection", type, "secondResourceId", "a", "secondPropertyName", "reports")))
                    .status());
        }
        // a is the second end of both edges; its list field lists both, expanded with their fields
        final JsonNode a = readWithRelationships("repo/" + type + "/a", List.of("reports", "roles"),
                List.of("reports"), List.of());
        // Each entry joins the referenced id with its expanded name, so sorting gives a fixed
        // order whatever order the edges come back in.
        final List<String> reports = new ArrayList<>();
        a.get("reports").forEach(ref -> reports.add(ref.get("_refResourceId").asText() + ref.get("name").asText()));
        reports.sort(null);
        assertEquals(List.of("bB", "cC"), reports);
        // A requested list field with no edges is still present, as an empty array.
        assertEquals(0, a.get("roles").size());
        assertTrue(a.get("roles").isArray());

        // with no edge at all for what is asked, a singleton is null
        assertTrue(readWithRelationships("repo/" + type + "/b", List.of("owner"), List.of(), List.of("owner"))
                .get("owner").isNull());
    }
}
