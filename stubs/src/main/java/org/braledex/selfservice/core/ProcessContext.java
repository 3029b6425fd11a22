// Stand-in for the maker's library org.braledex.selfservice: only the members this program calls.
package org.braledex.selfservice.core;

import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import org.braledex.json.JsonValue;
import org.braledex.services.context.Context;

/**
 * What a self-service stage sees of the running process: the request context and the state kept between stages.
 */
public final class ProcessContext {

    private final Context requestContext;
    private final JsonValue state;

    /**
     * Creates a process context.
     *
     * @param requestContext the context of the current request
     * @param state the process state so far ({@code null} for none)
     */
    public ProcessContext(Context requestContext, JsonValue state) {
        this.requestContext = requestContext;
        this.state = state == null || state.isNull() ? json(object()) : state;
    }

    public Context getRequestContext() {
        return requestContext;
    }

    /**
     * Whether the state holds a key.
     *
     * @param key the key
     * @return whether it is there
     */
    public boolean containsState(String key) {
        return state.isDefined(key);
    }

    /**
     * Returns a state value.
     *
     * @param key the key
     * @return the value, or {@code null} if the key is absent
     */
    public JsonValue getState(String key) {
        return state.isDefined(key) ? state.get(key) : null;
    }
}
