// Stand-in for the maker's library org.braledex.json.resource: only the members this program calls.
package org.braledex.json.resource;

import org.braledex.json.JsonValue;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/** The JSON result of an action. */
public final class ActionResponse implements Response {

    private final JsonValue content;

    ActionResponse(JsonValue content) {
        this.content = content != null ? content : new JsonValue(null);
    }

    /** Returns the result (a JSON null if there is none). */
    public JsonValue getJsonContent() {
        return content;
    }

    /** Returns a promise that has already succeeded with this response. */
    public Promise<ActionResponse, ResourceException> asPromise() {
        return Promises.newResultPromise(this);
    }

    @Override
    public String toString() {
        return content.toString();
    }
}
