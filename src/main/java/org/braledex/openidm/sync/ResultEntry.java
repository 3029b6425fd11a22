package org.braledex.openidm.sync;

import org.braledex.json.JsonValue;

/**
 * A pojo to ensure that the result matches and the id is not lost when paging.
 */
public class ResultEntry {

    private final String id;
    private final JsonValue value;

    public ResultEntry(String id, JsonValue value) {
        // Keeps the id alongside the value so the match is not lost across pages.
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public JsonValue getValue() {
        return value;
    }
}
