/*
 * Fetches the OpenAPI description at the root ?_api and checks that it lists the upload, CSV
 * metadata, file and ping paths with the upload's success schema. It then fetches file/local?_api
 * and checks that a sub-path's description contains only paths under itself.
 */
package org.braledex.openidm.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** The OpenAPI document of the routes, at ?_api. */
class ApiDescriptionTest extends ServerTest {

    @Test
    void apiListsTheRoutesWithTheUploadPath() throws Exception {
        final JsonNode api = call("GET", "?_api", null).body();
        assertEquals("2.0", api.get("swagger").asText());
        final List<String> paths = new ArrayList<>();
        // The path keys are collected into a list, which is printed in the assertion message when
        // a path is missing.
        api.get("paths").fieldNames().forEachRemaining(paths::add);
        assertTrue(paths.containsAll(List.of("/upload/csv/{resourceCollection}", "/csv/metadata/{importUUID}",
                "/file/local/{filename}", "/info/ping")), paths.toString());
        // In a JSON pointer ~1 stands for /, so this reads the 200 response schema of the POST on
        // /upload/csv/{resourceCollection}.
        assertEquals("#/definitions/urn:jsonschema:org:braledex:upload:csv:success", api.at(
                "/paths/~1upload~1csv~1{resourceCollection}/post/responses/200/schema/$ref").asText());
        final List<String> filePaths = new ArrayList<>();
        // Every path in the file/local description must start with /file/local; the list is
        // printed on failure.
        call("GET", "file/local?_api", null).body().get("paths").fieldNames().forEachRemaining(filePaths::add);
        assertTrue(filePaths.stream().allMatch(path -> path.startsWith("/file/local")), filePaths.toString());
    }
}
