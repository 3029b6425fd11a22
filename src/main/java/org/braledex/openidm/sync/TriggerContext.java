package org.braledex.openidm.sync;

import org.braledex.json.JsonValue;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * Names what set a request off (e.g. {@code recon}), so that the code it reaches can tell: the context is named
 * after the trigger ({@code context.containsContext("recon")}).
 */
public class TriggerContext extends AbstractContext {
    private static final String TRIGGER = "trigger";

    public TriggerContext(Context parent, String trigger) {
        // The context takes the trigger as its name, which is what containsContext("recon")
        // matches.
        super(parent, trigger);
        data.put(TRIGGER, trigger);
    }

    public TriggerContext(JsonValue savedContext, ClassLoader classLoader) {
        // The trigger is restored from the saved data.
        super(savedContext, classLoader);
    }

    public String getTrigger() {
        return data.get(TRIGGER).asString();
    }
}
