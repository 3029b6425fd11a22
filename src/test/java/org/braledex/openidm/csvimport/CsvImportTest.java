package org.braledex.openidm.csvimport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;

/**
 * The CSV template export and the CSV import, with the export servlet at a configured alias.
 */
class CsvImportTest extends ServerTest {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    static Map<String, String> serverOverrides() {
        return Map.of("openidm.servlet.export.alias", "/csvexport");
    }

    @Test
    void csvTemplateOfManagedUserIsExportedAtTheConfiguredAlias() throws Exception {
        HttpResponse<String> template = null;
        for (int i = 0; i < 300 && (template == null || template.statusCode() != 200); i++, Thread.sleep(100)) {
            template = send(HttpRequest.newBuilder(servlet("/csvexport/csv/managed/user")).GET());
        }
        assertEquals(200, template.statusCode());
        assertEquals("attachment; filename=\"managed_user.csv\"",
                template.headers().firstValue("Content-Disposition").orElse(null));
        assertEquals("userName,password,givenName,sn", template.body().substring(0, 30));
        assertEquals(404, send(HttpRequest.newBuilder(servlet("/export/csv/managed/user")).GET()).statusCode());
    }

    private static URI servlet(String path) {
        return URI.create("http://localhost:" + System.getProperty("openidm.port.http") + path);
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
