/*
 * Calls the CSV servlets directly over HTTP on the openidm.port.http port, bypassing call(). The
 * first test fetches a template from the export alias set in serverOverrides. The import tests use
 * imported(), which posts a multipart upload, waits for the import record to end, and then waits
 * for its reconciliation to leave ACTIVE. The results are then checked through call() on
 * csv/metadata, managed/user and repo/import, including the cleanup action that purges error
 * records and the removal of the import's mapping.
 */
package org.braledex.openidm.csvimport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.UUID;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The CSV template export and the CSV import, with the export servlet at a configured alias.
 */
class CsvImportTest extends ServerTest {

    /**
     * One HttpClient shared by every request in the class.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Property overrides for this class's server; they move the export servlet to /csvexport.
     */
    static Map<String, String> serverOverrides() {
        return Map.of("openidm.servlet.export.alias", "/csvexport");
    }

    @Test
    void csvTemplateOfManagedUserIsExportedAtTheConfiguredAlias() throws Exception {
        final HttpResponse<String> template = send(HttpRequest.newBuilder(servlet("/csvexport/csv/managed/user"))
                .GET());
        assertEquals(200, template.statusCode());
        assertEquals("attachment; filename=\"managed_user.csv\"",
                template.headers().firstValue("Content-Disposition").orElse(null));
        // Compares only the first 30 characters, which is exactly the length of these four column
        // names with their commas, so more columns may follow.
        assertEquals("userName,password,givenName,sn", template.body().substring(0, 30));
        // The default export path answers 404, so the alias replaces it rather than adding a
        // second path.
        assertEquals(404, send(HttpRequest.newBuilder(servlet("/export/csv/managed/user")).GET()).statusCode());
    }

    @Test
    void csvOfThreeUsersWithOneBadRowIsImportedAndCleanedUp() throws Exception {
        final String name = UUID.randomUUID().toString();
        // Rows 1 and 2 carry a mail, row 3 leaves it empty, and every row has an unmapped column.
        // The assertions expect two users created and one failure.
        final String csv = "userName,givenName,sn,mail,unmapped\r\n" + name + "-1,Ann,Lee,ann@example.com,x\r\n"
                + name + "-2,Bob,Ray,bob@example.com,y\r\n" + name + "-3,Cid,Poe,,z\r\n";
        JsonNode record = imported(csv);
        final String uuid = record.get("_id").asText();
        assertEquals(2, record.get("created").asInt(), record.toString());
        assertEquals(1, record.get("failure").asInt());
        assertEquals("ann@example.com", call("GET", "managed/user?_queryFilter=userName%20eq%20%22" + name
                + "-1%22", null).body().at("/result/0/mail").asText());
        // Cleanup answers OK at once, but the purge finishes later, so the record is polled.
        assertEquals("OK", call("POST", "csv/metadata/" + uuid + "?_action=cleanup&deleteErrorRecords=true", null)
                .body().get("status").asText());
        // Up to 100 tries, 100 ms apart, until purgedErrorRecords is true. path() gives a missing
        // node whose asBoolean is false, so a record without the field keeps polling.
        for (int i = 0; i < 100 && !record.path("purgedErrorRecords").asBoolean(); i++, Thread.sleep(100)) {
            record = call("GET", "csv/metadata/" + uuid, null).body();
        }
        // No error rows tagged with this import's UUID remain in repo/import.
        assertEquals(0, call("GET", "repo/import/managed/user?_queryFilter=_importUUID%20eq%20%22" + uuid + "%22",
                null).body().get("resultCount").asInt());
        assertEquals(200, call("DELETE", "csv/metadata/" + uuid, null).status());
    }

    @Test
    void csvOfAHeaderAndNoRowsCompletes() throws Exception {
        final JsonNode record = imported("userName,givenName,sn,mail\r\n");
        assertEquals(0, record.get("created").asInt(), record.toString());
        // The mapping name is csvImport_ followed by the import id with hyphens turned into
        // underscores, e.g. id a-b gives csvImport_a_b. A 404 means no mapping is left behind.
        assertEquals(404, call("GET", "config/mapping/csvImport_" + record.get("_id").asText().replace('-', '_'),
                null).status());
    }

    /** Uploads a CSV of managed users and answers its import record once the import and its recon have ended. */
    private static JsonNode imported(String csv) throws Exception {
        // Hand-built multipart body with the boundary b0undary. It uses CRLF line ends, and the
        // final boundary ends with two dashes.
        final String body = "--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"users.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\n" + csv + "\r\n--b0undary--\r\n";
        final HttpResponse<String> upload = send(HttpRequest.newBuilder(
                servlet("/upload/csv/managed/user?uniqueProperty=userName"))
                .header("Content-Type", "multipart/form-data; boundary=b0undary")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
        assertEquals(200, upload.statusCode(), upload.body());
        // The upload answers an importUUIDs array, and its first entry identifies this import.
        final String uuid = MAPPER.readTree(upload.body()).get("importUUIDs").get(0).asText();
        JsonNode record = call("GET", "csv/metadata/" + uuid, null).body();
        // Polls up to 300 times (about 30 s) while end is JSON null. A missing end gives a missing
        // node, whose isNull is false, so the loop stops at once in that case.
        for (int i = 0; i < 300 && record.path("end").isNull(); i++, Thread.sleep(100)) {
            record = call("GET", "csv/metadata/" + uuid, null).body();
        }
        JsonNode recon = call("GET", "recon/" + record.get("reconId").asText(), null).body();
        // Then waits up to about 10 s while the recon is ACTIVE, and requires SUCCESS afterwards.
        for (int i = 0; i < 100 && "ACTIVE".equals(recon.path("state").asText()); i++, Thread.sleep(100)) {
            recon = call("GET", "recon/" + record.get("reconId").asText(), null).body();
        }
        assertEquals("SUCCESS", recon.path("state").asText(), recon.toString());
        return record;
    }

    private static URI servlet(String path) {
        // The port comes from a system property.
        return URI.create("http://localhost:" + System.getProperty("openidm.port.http") + path);
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
