package org.braledex.openidm.script;

import org.braledex.json.JsonValue;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * Marks the requests that a script sends through the router.
 */
public class ScriptContext extends AbstractContext {

    private static final String NAME = "script";

    /**
     * Creates the context.
     *
     * @param parent the context the script runs in
     * @param scriptName the name of the script
     */
    public ScriptContext(Context parent, String scriptName) {
        super(parent, NAME);
        // The name is kept in the context's data under scriptName.
        data.put("scriptName", scriptName);
    }

    /**
     * Restores a saved context.
     *
     * @param savedContext the saved context
     * @param classLoader loads the context classes
     */
    public ScriptContext(JsonValue savedContext, ClassLoader classLoader) {
        // Takes no script name argument. The name comes back only through the saved data.
        super(savedContext, classLoader);
    }
}
