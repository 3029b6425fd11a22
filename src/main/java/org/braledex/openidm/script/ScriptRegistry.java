package org.braledex.openidm.script;

import javax.script.ScriptException;

import org.braledex.json.JsonValue;

/**
 * Compiles the scripts given in configuration: {@code {"type": "text/javascript", "source": "..."}}, or
 * {@code {"type": ..., "file": "script/x.js"}} with a file relative to the project location.
 */
public interface ScriptRegistry {

    /**
     * Compiles a script.
     *
     * @param script the script's configuration
     * @param name where the script was configured, for messages
     * @return the compiled script
     * @throws ScriptException if the configuration names no source, an unknown type, or the script does not compile
     */
    ScriptEntry takeScript(JsonValue script, String name) throws ScriptException;
}
