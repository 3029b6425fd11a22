package org.braledex.openidm.util;

import javax.script.ScriptException;

import org.braledex.json.JsonValue;
import org.braledex.openidm.script.ExecutableScript;
import org.braledex.openidm.script.ScriptRegistry;

/**
 * Compiles scripts from code that is no component and so holds no {@link ScriptRegistry} of its own: through the
 * registry the script service sets here when it starts.
 */
public final class Scripts {

    /**
     * Volatile so a registry set on the script service's thread is seen by callers on other
     * threads without locking.
     */
    private static volatile ScriptRegistry scriptRegistry;

    private Scripts() {
    }

    /**
     * Sets the registry that compiles scripts; the script service calls it when it starts and stops.
     *
     * @param registry the registry, or null when it stops
     */
    public static void setScriptRegistry(ScriptRegistry registry) {
        scriptRegistry = registry;
    }

    /**
     * Compiles a script.
     *
     * @param config the script's configuration
     * @param name where the script was configured
     * @return the script
     * @throws ScriptException if the script does not compile, or the script service is not running
     */
    public static ExecutableScript newScript(JsonValue config, String name) throws ScriptException {
        // Read once into a local so the null check and the call use the same registry even if the
        // service stops in between.
        final ScriptRegistry registry = scriptRegistry;
        if (registry == null) {
            throw new ScriptException("The script service is not running");
        }
        return registry.takeScript(config, name);
    }
}
