/*
 * Runs the server on the directory-backed repository. serverOverrides copies a project under
 * target/ds-test and points openidm.project.location at it. The tests then write and read managed
 * objects and relationships through managed/, repo/ and schema/. They check where the data lands,
 * including that none of it reaches the SQL table managedobjects. They reuse RepositoryTest's
 * static helpers fresh, put, query, ids, readWithRelationships and sql. Each test uses fresh ids,
 * so they share no objects.
 */
package org.braledex.openidm.repo;

import static org.braledex.openidm.repo.RepositoryTest.fresh;
import static org.braledex.openidm.repo.RepositoryTest.ids;
import static org.braledex.openidm.repo.RepositoryTest.put;
import static org.braledex.openidm.repo.RepositoryTest.query;
import static org.braledex.openidm.repo.RepositoryTest.readWithRelationships;
import static org.braledex.openidm.repo.RepositoryTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The directory-backed repository, on the directory stand-in, from the program's start with the
 * directory project the README builds: the project's conf/ less repo.jdbc.json, plus conf/ds/ and script/.
 */
public class DirectoryRepositoryTest extends ServerTest {

    /**
     * Answers one property whose value is target/ds-test, the parent of the copied conf folder, so
     * conf and script sit side by side under it.
     */
    public static Map<String, String> serverOverrides() throws IOException {
        // as the README's recipe: conf/ less repo.jdbc.json, conf/ds/ over it, and script/ beside it
        final Path conf = Path.of("target", "ds-test", "conf").toAbsolutePath();
        // Order matters: conf is copied first, then conf/ds overwrites any file of the same name.
        // Files.list is one level deep, so conf/ds itself is not copied by the first call.
        copy(Path.of("conf"), conf, file -> !file.endsWith("repo.jdbc.json"));
        copy(Path.of("conf", "ds"), conf, file -> true);
        // resolveSibling puts script beside conf, in target/ds-test/script.
        copy(Path.of("script"), conf.resolveSibling("script"), file -> true);
        return Map.of("openidm.project.location", conf.getParent().toString());
    }

    private static void copy(Path from, Path to, Predicate<Path> which) throws IOException {
        // createDirectories also succeeds when the folder already exists from an earlier run.
        Files.createDirectories(to);
        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> files = Files.list(from)) {
            // Only regular files the predicate accepts are copied; folders are skipped.
            files.filter(file -> Files.isRegularFile(file) && which.test(file)).forEach(file -> {
                try {
                    Files.copy(file, to.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // The lambda cannot throw a checked exception, so the IOException is wrapped
                    // and leaves copy unchecked.
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    /** Creates a managed user of this surname and these roles (a JSON array of references); answers its id. */
    private static String user(String id, String sn, String roles) throws Exception {
        // roles is inserted as raw text, so it must already be a JSON array such as [] or a list
        // of references.
        put("managed/user/" + id, "{\"userName\":\"" + id + "\",\"givenName\":\"Ann\",\"sn\":\"" + sn
                + "\",\"mail\":\"ann@example.com\",\"roles\":" + roles + "}");
        return id;
    }

    private static List<String> refs(JsonNode values) {
        final List<String> refs = new ArrayList<>();
        // Each element must carry a _ref field; the list keeps the elements' order.
        values.forEach(value -> refs.add(value.get("_ref").asText()));
        return refs;
    }

    @Test
    void managedUserIsCreatedReadAndQueriedInTheDirectory() throws Exception {
        final String id = fresh();
        put("managed/user/" + id, "{\"userName\":\"" + id + "\",\"givenName\":\"Ann\",\"sn\":\"Lee\","
                + "\"mail\":\"ann@example.com\"}");
        // The user is read back through managed/, and found by a query on its userName.
        assertEquals("Ann", call("GET", "managed/user/" + id, null).body().get("givenName").asText());
        assertEquals(List.of(id), ids(call("GET", query("managed/user", "userName eq \"" + id + "\"", ""),
                null).body()));
        assertEquals("Lee", call("GET", "repo/managed/user/" + id, null).body().get("sn").asText());
        // The SQL table holds no row for this id, so the object was stored in the directory.
        assertTrue(sql("SELECT objectid FROM managedobjects WHERE objectid = ?", id).isEmpty());
    }

    @Test
    void schemaRelationshipPropertyPatchesTheRepositoryConfiguration() throws Exception {
        final String name = fresh();
        final String reverse = fresh();
        // Adds a relationship property to the user schema, with a reverse side that is also a
        // property of managed/user.
        final Answer added = call("PUT", "schema/managed/user/properties/" + name, "{\"type\":\"relationship\","
                + "\"reverseRelationship\":true,\"reversePropertyName\":\"" + reverse + "\",\"resourceCollection\":"
                + "[{\"path\":\"managed/user\",\"reverseProperty\":{\"type\":\"array\"}}]}", "If-None-Match", "*");
        assertEquals(201, added.status(), added.body()::toString);
        // managed~1user is JSON Pointer's escape for the key managed/user, whose / would otherwise
        // split the path.
        final JsonNode properties = call("GET", "config/repo.ds", null).body()
                .at("/resourceMapping/genericMapping/managed~1user/properties");
        // the multi-valued side holds the references, in a free custom attribute; the other side reverses it
        assertEquals("reference", properties.at("/" + reverse + "/type").asText(), properties::toString);
        assertTrue(properties.at("/" + reverse + "/ldapAttribute").asText().startsWith("customReference"));
        assertEquals(reverse, properties.at("/" + name + "/propertyName").asText(), properties::toString);

        final String boss = fresh();
        final String report = fresh();
        // Bare objects written through repo/ are enough to hang the edge between.
        put("repo/managed/user/" + boss, "{}");
        put("repo/managed/user/" + report, "{}");
        // Map.of takes at most ten key-value pairs; this edge needs six.
        assertEquals(201, call("POST", "repo/relationships?_action=create", MAPPER.writeValueAsString(Map.of(
                "firstResourceCollection", "managed/user", "firstResourceId", report, "firstPropertyName", name,
                "secondResourceCollection", "managed/user", "secondResourceId", boss,
                "secondPropertyName", reverse))).status());
        // Read from the report's side, the new property points at the boss.
        assertEquals("managed/user/" + boss, readWithRelationships("repo/managed/user/" + report, List.of(name),
                List.of(), List.of(name)).at("/" + name + "/_ref").asText());
    }

    @Test
    void relationshipIsReadFromBothSidesWithLegacyAndSpecHandlers() throws Exception {
        // Runs the same scenario twice, first with the spec reference handlers and then with the
        // legacy ones.
        for (boolean spec : List.of(true, false)) {
            assertEquals(200, call("PATCH", "config/repo.ds?waitForCompletion=true", "[{\"operation\":\"replace\","
                    + "\"field\":\"/useSpecReferenceTypeHandlers\",\"value\":" + spec + "}]").status());
            // After the configuration change, the route is awaited again before anything is
            // written.
            awaitRoute("repo/managed/user?_queryFilter=false");
            final String user = fresh();
            final String role = fresh();
            put("repo/managed/user/" + user, "{\"userName\":\"" + user + "\"}");
            put("repo/managed/role/" + role, "{\"name\":\"" + role + "\"}");
            // The edge carries one property, since, which reads back under _refProperties.
            final Answer edge = call("POST", "repo/relationships?_action=create", MAPPER.writeValueAsString(Map.of(
                    "firstResourceCollection", "managed/user", "firstResourceId", user, "firstPropertyName", "roles",
                    "secondResourceCollection", "managed/role", "secondResourceId", role,
                    "secondPropertyName", "members", "properties", Map.of("since", "2020"))));
            assertEquals(201, edge.status(), edge.body()::toString);

            final JsonNode roles = readWithRelationships("repo/managed/user/" + user, List.of("roles"), List.of(),
                    List.of()).get("roles");
            assertEquals(1, roles.size(), roles::toString);
            assertEquals("managed/role/" + role, roles.get(0).get("_ref").asText(), roles::toString);
            assertEquals("2020", roles.get(0).at("/_refProperties/since").asText(), roles::toString);
            // Read from the role's side, members is expanded, so the user's userName shows
            // alongside its reference.
            final JsonNode members = readWithRelationships("repo/managed/role/" + role, List.of("members"),
                    List.of("members"), List.of()).get("members");
            assertEquals(1, members.size(), members::toString);
            assertEquals("managed/user/" + user, members.get(0).get("_ref").asText(), members::toString);
            assertEquals(user, members.get(0).get("userName").asText(), members::toString);

            // deleting the relationship takes its reference off the user
            assertEquals(200, call("DELETE", "repo/relationships/" + edge.body().get("_id").asText(), null).status());
            // After the delete, the role's members side is empty as well.
            assertEquals(0, readWithRelationships("repo/managed/role/" + role, List.of("members"), List.of(),
                    List.of()).get("members").size());
        }
    }

    @Test
    void relationshipQueryAnswersTheEdgesOfItsObjectOnly() throws Exception {
        final String role = fresh();
        put("managed/role/" + role, "{\"name\":\"" + role + "\"}");
        final String member = user(fresh(), "Lee", "[{\"_ref\":\"managed/role/" + role + "\"}]");
        final String other = user(fresh(), "Lee", "[]");
        // Each check runs twice: with the default fields, and with _fields=_ref,name.
        for (String fields : List.of("", "&_fields=_ref,name")) {
            assertEquals(List.of("managed/role/" + role), refs(call("GET", query("managed/user/" + member + "/roles",
                    "true", fields), null).body().get("result")));
            // A user without roles answers an empty result, not another user's edges.
            assertEquals(List.of(), refs(call("GET", query("managed/user/" + other + "/roles", "true", fields),
                    null).body().get("result")));
        }
        // effectiveRoles is derived from the one edge, so it names the same role.
        assertEquals(List.of("managed/role/" + role), refs(call("GET", "managed/user/" + member
                + "?_fields=effectiveRoles", null).body().get("effectiveRoles")));
    }

    @Test
    void queryIsSortedByTheRequestsKeys() throws Exception {
        final String prefix = fresh();
        // Inserted as Young, Abe, Zed; the descending sort on sn gives Zed, Young, Abe.
        for (String sn : List.of("Young", "Abe", "Zed")) {
            user(prefix + sn, sn, "[]");
        }
        // The sw filter on the fresh prefix limits the query to the three users made here.
        assertEquals(List.of(prefix + "Zed", prefix + "Young", prefix + "Abe"), ids(call("GET", query("managed/user",
                "userName sw \"" + prefix + "\"", "&_sortKeys=-sn"), null).body()));
    }

    @Test
    void deletedUserTakesItsEdgesWithIt() throws Exception {
        final String role = fresh();
        put("managed/role/" + role, "{\"name\":\"" + role + "\"}");
        final String user = user(fresh(), "Lee", "[{\"_ref\":\"managed/role/" + role + "\"}]");
        // Matches edges where the user is on either side.
        final String edges = query("repo/relationships", "firstResourceId eq \"" + user + "\" or secondResourceId eq \""
                + user + "\"", "");
        // The one edge created with the user's roles.
        assertEquals(1, ids(call("GET", edges, null).body()).size());
        assertEquals(200, call("DELETE", "managed/user/" + user, null).status());
        // Deleting the user also deletes its edge, so the query finds none.
        assertEquals(List.of(), ids(call("GET", edges, null).body()));
        // The role's members are empty too, as its only edge went with the user.
        assertEquals(List.of(), refs(call("GET", query("managed/role/" + role + "/members", "true", ""), null).body()
                .get("result")));
    }
}
