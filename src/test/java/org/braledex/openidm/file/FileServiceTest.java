/*
 * Runs one round trip for each file service: create with If-None-Match *, read, update with
 * If-Match *, delete, then expect 404. File content travels as URL-safe Base64 in a content field;
 * content() encodes it and text() decodes it. For the local service, the test also reads the
 * written file from disk under target/files.
 */
package org.braledex.openidm.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Files written, read, updated and deleted through conf/file-local.json (FILE) and conf/file-repo.json (REPO). */
class FileServiceTest extends ServerTest {

    @ParameterizedTest
    @ValueSource(strings = {"local", "repo"})
    void fileIsWrittenReadUpdatedAndDeleted(String service) throws Exception {
        final String path = "file/" + service + "/" + UUID.randomUUID() + ".txt";
        assertEquals(201, call("PUT", path, content("hello"), "If-None-Match", "*").status());
        assertEquals("hello", text(call("GET", path, null)));
        if ("local".equals(service)) {
            // The local service stores the file under target/files by the name after the path's
            // last slash.
            assertEquals("hello", Files.readString(Path.of("target/files", path.substring(path.lastIndexOf('/')))));
        }
        // If-Match * makes this PUT an update of the existing file, answered with 200 rather than
        // 201.
        assertEquals(200, call("PUT", path, content("bye"), "If-Match", "*").status());
        assertEquals("bye", text(call("GET", path, null)));
        assertEquals(200, call("DELETE", path, null).status());
        assertEquals(404, call("GET", path, null).status());
    }

    private static String content(String text) {
        return "{\"content\":\"" + Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "\"}";
    }

    private static String text(Answer answer) {
        return new String(Base64.getUrlDecoder().decode(answer.body().get("content").asText()), StandardCharsets.UTF_8);
    }
}
