/*
 * Checks the secrets REST action against conf/secrets.json, the crypto service's two encrypt forms
 * and the decryption function, and the secrets service's edits to that file. Server classes are
 * reached by reflection through bundleClass, callStatic and callMethod. The json helper builds
 * JsonValue objects that the services accept and return. The last test writes its own content into
 * conf/secrets.json and restores the saved text in a finally block, so the shipped file is back
 * even when an assertion fails.
 */
package org.braledex.openidm.secrets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;

/**
 * The secrets service, the crypto service and the decryption function, from the program's start.
 */
class SecretsTest extends ServerTest {

    /**
     * A relative path, so it is resolved against the working directory of the test run.
     */
    private static final Path SECRETS = Path.of("conf/secrets.json");

    /**
     * Wraps a plain Java map, list or string in the server's JsonValue through its static json
     * factory, so the value can be passed to service methods.
     */
    private static Object json(Object value) throws Exception {
        return callStatic("org.braledex.json.JsonValue", "json", value);
    }

    @Test
    void configActionAnswersTheConfigurationAndOtherActionsAreRefused() throws Exception {
        // The comparison is between parsed JSON trees, so whitespace in the file and the order of
        // its keys do not affect the result.
        final Answer config = call("POST", "secrets?_action=_config", null);
        assertEquals(200, config.status());
        assertEquals(MAPPER.readTree(Files.readString(SECRETS)), config.body());
        // Any action other than _config is refused with 400.
        assertEquals(400, call("POST", "secrets?_action=rotate", null).status());
    }

    @Test
    void valueIsEncryptedWithTheSecretsKeysAndDecryptedBack() throws Exception {
        final Object crypto = launcher.service("org.braledex.openidm.crypto.CryptoService");
        final Class<?> jsonValue = bundleClass("org.braledex.json.JsonValue");
        // A purpose pairs a name with the DataEncryptionKey type. The encrypt overload taking a
        // purpose chooses the key from the secrets, while the other overload names the key alias
        // directly.
        final Object purpose = callStatic("org.braledex.secrets.Purpose", "purpose", "idm.password.encryption",
                bundleClass("org.braledex.secrets.keys.DataEncryptionKey"));
        // getMethod needs the exact parameter types, so the JsonValue class and the purpose's
        // runtime class are passed to select this overload.
        final Object byPurpose = crypto.getClass().getMethod("encrypt", jsonValue, String.class, purpose.getClass())
                .invoke(crypto, json(Map.of("secret", List.of(1, 2))), "AES/CBC/PKCS5Padding", purpose);
        final Object byAlias = crypto.getClass().getMethod("encrypt", jsonValue, String.class, String.class)
                .invoke(crypto, json("s3cret"), "AES/GCM/NoPadding", "openidm-sym-default");
        assertTrue((Boolean) callMethod(crypto, "isEncrypted", byPurpose));
        // The regex keeps only the stableId value from the $crypto JSON text. The purpose-based
        // encryption must therefore have used the key whose id is openidm-sym-default.
        assertEquals("openidm-sym-default", callMethod(byPurpose, "get", "$crypto").toString().replaceAll(
                ".*\"stableId\":\"([^\"]*)\".*", "$1"));
        // The plain text must not appear anywhere in the encrypted JSON.
        assertFalse(byAlias.toString().contains("s3cret"));

        // Nests one encrypted value under a map key and the other inside a list, so decryption
        // must walk into both kinds of container.
        final Object object = json(new java.util.LinkedHashMap<>(Map.of("a", callMethod(byPurpose, "getObject"),
                "b", List.of(callMethod(byAlias, "getObject")))));
        final Object decrypted = callMethod(launcher.service("org.braledex.openidm.crypto.DecryptionFunction"),
                "decrypt", object);
        // Compared as JsonValue strings, so the decrypted structure must match in both content and
        // printed form.
        assertEquals(json(Map.of("a", Map.of("secret", List.of(1, 2)), "b", List.of("s3cret"))).toString(),
                decrypted.toString());
        // The input still holds the encrypted value afterwards, which shows that decrypt returned
        // a decrypted copy and left its argument encrypted.
        assertTrue((Boolean) callMethod(crypto, "isEncrypted", callMethod(object, "get", "a")), "the copy was decrypted");
    }

    @Test
    void putAndRemoveSecretReplaceEveryMappingOfTheSecret() throws Exception {
        final String original = Files.readString(SECRETS);
        final Object service = launcher.service("org.braledex.openidm.secrets.SecretsService");
        // Store s maps secret x twice and y once. The text is left unclosed, and each write below
        // closes it with the same suffix.
        final String twice = "{\"stores\": [{\"name\": \"s\", \"config\": {\"mappings\": ["
                + "{\"secretId\": \"x\", \"aliases\": [\"1\"]}, {\"secretId\": \"x\", \"aliases\": [\"2\"]},"
                + "{\"secretId\": \"y\", \"aliases\": [\"3\"]}";
        try {
            Files.writeString(SECRETS, twice + "]}}]}");
            // Removing x must drop both of its mappings and keep only y.
            callMethod(service, "removeSecret", "s", "x");
            assertEquals(MAPPER.readTree("{\"stores\": [{\"name\": \"s\", \"config\": {\"mappings\": ["
                    + "{\"secretId\": \"y\", \"aliases\": [\"3\"]}]}}]}"), MAPPER.readTree(Files.readString(SECRETS)));

            Files.writeString(SECRETS, twice + "]}}]}");
            // Secret takes the id, the types and the aliases; here there are no types and one
            // alias, 4. The put must replace both old x mappings with a single entry placed after
            // y.
            callMethod(service, "putSecret", "s", bundleClass("org.braledex.openidm.secrets.config.Secret")
                    .getConstructor(String.class, List.class, List.class).newInstance("x", List.of(), List.of("4")));
            assertEquals(MAPPER.readTree("{\"stores\": [{\"name\": \"s\", \"config\": {\"mappings\": ["
                    + "{\"secretId\": \"y\", \"aliases\": [\"3\"]}, {\"secretId\": \"x\", \"types\": [],"
                    + "\"aliases\": [\"4\"]}]}}]}"), MAPPER.readTree(Files.readString(SECRETS)));
        } finally {
            Files.writeString(SECRETS, original);
        }
    }
}
