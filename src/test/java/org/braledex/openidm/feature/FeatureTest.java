/*
 * Installs features on the directory-backed repository by reusing DirectoryRepositoryTest's server
 * overrides. The groups feature starts uninstalled, passes validation, installs as version 1, and
 * then fails validation. After the install, config/repo.ds carries object classes for
 * managed/alpha_group. The request/access feature installs and creates an hourly-pattern schedule
 * config, after which validation reports a config it would create again.
 */
package org.braledex.openidm.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Map;

import org.braledex.openidm.repo.DirectoryRepositoryTest;
import org.braledex.openidm.testing.ServerTest;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The features on the directory-backed repository, whose configuration config/repo.ds they patch.
 */
class FeatureTest extends ServerTest {

    /**
     * Same overrides as the directory repository tests, so this server runs on that repository.
     */
    static Map<String, String> serverOverrides() throws IOException {
        return DirectoryRepositoryTest.serverOverrides();
    }

    @Test
    void groupsFeatureIsValidatedInstalledAndReadInstalled() throws Exception {
        // the directory project's conf/ds/ defines the realm users and maps them
        assertTrue(call("GET", "feature/groups", null).body().get("installedVersion").isNull());
        assertTrue(action("feature/groups", "validate").get("success").asBoolean());
        assertEquals("Install complete.", action("feature/groups", "install").get("message").asText());
        assertEquals("1", call("GET", "feature/groups", null).body().get("installedVersion").asText());
        // Once the feature is installed, validation fails.
        assertFalse(action("feature/groups", "validate").get("success").asBoolean());
        // ~1 escapes the slash in the JSON pointer, so the key read is managed/alpha_group.
        final JsonNode mapping = call("GET", "config/repo.ds", null).body()
                .at("/resourceMapping/genericMapping/managed~1alpha_group/objectClasses");
        assertEquals("groupOfURLs", mapping.get(1).asText());
    }

    @Test
    void bundleResourceFeatureCreatesItsConfigurationsOnce() throws Exception {
        assertTrue(action("request/access", "validate").get("success").asBoolean());
        assertEquals("Install complete.", action("request/access", "install").get("message").asText());
        assertEquals("1", call("GET", "request/access", null).body().get("installedVersion").asText());
        assertEquals("0 0 * * * ?", call("GET", "config/schedule/accessRequestExpiration", null).body()
                .get("schedule").asText());
        // After the install, validation names a config the install already created, so a second
        // install is refused at validation.
        assertTrue(action("request/access", "validate").get("message").asText()
                .contains("config/emailTemplate/requestSubmitted"));
    }

    /**
     * Posts the action with no body and answers the response JSON.
     */
    private static JsonNode action(String path, String action) throws Exception {
        return call("POST", path + "?_action=" + action, null).body();
    }
}
