// Stand-in for the maker's library org.braledex.selfservice: only the members this program calls.
package org.braledex.selfservice.core.util;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import org.braledex.json.JsonValue;

/**
 * Builds stage requirements (JSON schemas of what the client must send).
 */
public final class RequirementsBuilder {

    private RequirementsBuilder() {
    }

    /**
     * Returns requirements that ask for nothing.
     *
     * @return an empty object schema
     */
    public static JsonValue newEmptyRequirements() {
        return json(object(
                field("$schema", "http://json-schema.org/draft-04/schema#"),
                field("type", "object"),
                field("properties", object())));
    }
}
