/*
 * Tests the proxy that forwards external/idm/<alias>/ requests to another server. proxy() writes a
 * config/external.idm object under a fresh alias and waits until the route answers. One test
 * points the proxy at this same server and checks that a user written through it appears locally
 * and reads back through it. Another checks that a disabled proxy answers 503. The third runs an
 * HttpServer on a free loopback port that logs each request's path, credential, body and
 * Accept-API-Version header, and it checks what the proxy sends for bearer, basic and header
 * authentication.
 */
package org.braledex.openidm.external;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The remote-server proxy, external/idm/{name}/*, from the program's start: against this same server
 * on loopback, and against a remote that the test serves itself to see what the proxy sends.
 */
class RemoteIDMProxyTest extends ServerTest {

    /** Configures a proxy named by a fresh alias and waits for its route; returns the route. */
    private static String proxy(Map<String, Object> config) throws Exception {
        // Hyphens are removed from the UUID, so the alias is a t followed by hex digits.
        final String alias = "t" + UUID.randomUUID().toString().replace("-", "");
        assertEquals(201, call("PUT", "config/external.idm/" + alias, MAPPER.writeValueAsString(config),
                "If-None-Match", "*").status());
        // Waits only while ping through the new route answers 404, up to 100 tries 100 ms apart.
        // Any other status, including a remote error, ends the wait.
        for (int i = 0; i < 100 && call("GET", "external/idm/" + alias + "/info/ping", null).status() == 404; i++) {
            Thread.sleep(100);
        }
        return "external/idm/" + alias + "/";
    }

    private static String self() {
        // The port comes from the running framework. The URL ends in /openidm/, so the paths after
        // the alias are appended to it.
        return "http://localhost:" + launcher.getBundleContext().getProperty("openidm.port.http") + "/openidm/";
    }

    @Test
    void userIsCreatedReadQueriedAndDeletedOnTheRemoteServer() throws Exception {
        // The password is given as a $purpose object naming a secret instead of as text.
        final String remote = proxy(Map.of("instanceUrl", self(), "userName", "openidm-admin",
                "password", Map.of("$purpose", Map.of("name", "idm.external.idm.local.password"))));
        final String id = "p" + UUID.randomUUID();
        final String userName = "proxied-" + id;
        assertEquals(201, call("PUT", remote + "repo/managed/user/" + id, "{\"userName\":\"" + userName + "\"}",
                "If-None-Match", "*").status());
        // The user was written through the proxy and is read directly, which shows both routes
        // reach the same repository.
        assertEquals(userName, call("GET", "repo/managed/user/" + id, null).body().get("userName").asText());
        assertEquals(userName, call("GET", remote + "repo/managed/user/" + id, null).body().get("userName").asText());
        final JsonNode found = call("GET", remote + "repo/managed/user?_queryFilter=userName%20eq%20%22" + userName
                + "%22", null).body();
        assertEquals(id, found.get("result").get(0).get("_id").asText());
        // The remote side sees the proxy signed in as openidm-admin.
        assertEquals("openidm-admin", call("GET", remote + "info/login", null).body().get("authenticationId").asText());
        assertEquals(200, call("DELETE", remote + "repo/managed/user/" + id, null).status());
        // Deleting through the proxy removes the local object.
        assertEquals(404, call("GET", "repo/managed/user/" + id, null).status());
    }

    @Test
    void disabledProxyAnswers503() throws Exception {
        final String remote = proxy(Map.of("enabled", false, "instanceUrl", self(), "userName", "u", "password", "p"));
        assertEquals(503, call("GET", remote + "info/version", null).status());
    }

    @Test
    void eachAuthenticationTypeAndTheProtocolOfTheRemoteVersionAreSent() throws Exception {
        // Copy-on-write list, because server handler threads append to it while the test thread
        // reads it.
        final List<String> seen = new CopyOnWriteArrayList<>();
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Each entry is the path, then the credential, then the body with the
            // Accept-API-Version value appended directly. The credential is user:password from the
            // X-OpenIDM headers, or the Authorization value, or "null" when neither is sent. For
            // example, a GET with an empty body and a bearer token logs "/openidm/info/version
            // Bearer tok protocol=2.0".
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final String user = exchange.getRequestHeaders().getFirst("X-OpenIDM-Username");
            final String auth = user != null ? user + ":" + exchange.getRequestHeaders().getFirst("X-OpenIDM-Password")
                    : String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            seen.add(exchange.getRequestURI().getPath() + " " + auth + " " + body
                    + exchange.getRequestHeaders().getFirst("Accept-API-Version"));
            // /token always hands out a token. Other paths answer 401 when no credential arrived,
            // and a version object otherwise.
            if (exchange.getRequestURI().getPath().equals("/token")) {
                answer(exchange, 200, "{\"access_token\":\"tok\",\"expires_in\":60}");
            } else if (auth.equals("null")) {
                answer(exchange, 401, "{\"code\":401,\"message\":\"sign in\"}");
            } else {
                answer(exchange, 200, "{\"_id\":\"version\",\"productVersion\":\"4.0.0\"}");
            }
        });
        server.start();
        try {
            final String url = "http://localhost:" + server.getAddress().getPort();
            final String bearer = proxy(Map.of("instanceUrl", url + "/openidm/", "authType", "BEARER",
                    "tokenEndpoint", url + "/token", "clientId", "idm", "clientSecret", "s3", "scope", List.of("a")));
            assertEquals(200, call("GET", bearer + "info/version", null).status());
            // The first request goes to the token endpoint with no Authorization header and a form
            // body that carries the client secret.
            assertTrue(seen.get(0).matches("/token null .*client_secret=s3.*"), seen::toString);
            // The token from /token is sent as Bearer, with protocol=2.0 in the version header;
            // the basic and header cases below expect protocol=1.0.
            assertTrue(seen.contains("/openidm/info/version Bearer tok protocol=2.0"), seen::toString);

            seen.clear();
            final String basic = proxy(Map.of("instanceUrl", url + "/openidm/", "authType", "BASIC",
                    "userName", "u", "password", "p"));
            assertEquals(200, call("GET", basic + "info/version", null).status());
            // Expects the Basic header built from the configured user name u and password p.
            assertTrue(seen.contains("/openidm/info/version Basic dTpw protocol=1.0"), seen::toString);

            seen.clear();
            final String headers = proxy(Map.of("instanceUrl", url + "/openidm/", "userName", "u",
                    "password", Map.of("$purpose", Map.of("name", "idm.external.idm.local.password"))));
            assertEquals(200, call("GET", headers + "info/version", null).status());
            // Loads security/keystore.p12 and takes the raw bytes of the
            // openidm-external-idm-local key as the expected password. That password is sent with
            // user u in the X-OpenIDM headers.
            final KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of("security/keystore.p12"))) {
                keys.load(in, "changeit".toCharArray());
            }
            final String password = new String(keys.getKey("openidm-external-idm-local", "changeit".toCharArray())
                    .getEncoded(), StandardCharsets.UTF_8);
            assertTrue(seen.contains("/openidm/info/version u:" + password + " protocol=1.0"), seen::toString);
        } finally {
            // Stopping with zero delay inside finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * The content length is sent with the headers before the body is written, and close ends the
     * exchange.
     */
    private static void answer(HttpExchange exchange, int status, String json) throws java.io.IOException {
        final byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
