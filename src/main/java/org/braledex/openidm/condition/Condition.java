package org.braledex.openidm.condition;

import org.braledex.json.JsonValue;
import org.braledex.services.context.Context;

/**
 * A condition an object meets or not, such as the condition of a conditional relationship grant.
 */
public interface Condition {
    /**
     * @param content the object
     * @param context the context of the request that evaluates it
     * @return whether the object meets the condition
     */
    boolean evaluate(JsonValue content, Context context);
}
