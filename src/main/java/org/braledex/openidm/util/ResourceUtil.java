package org.braledex.openidm.util;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceResponse;

/**
 * Helpers for resources.
 */
public final class ResourceUtil {

    /** The pointer to a resource's id field, {@code /_id}. */
    public static final JsonPointer RESOURCE_FIELD_CONTENT_ID_POINTER =
            new JsonPointer(new String[] { ResourceResponse.FIELD_CONTENT_ID });

    private ResourceUtil() {
    }

    /**
     * Tells whether two resource contents are the same JSON; arrays must hold the same elements in the same order
     * and numbers compare by value. Java null and JSON null are equal.
     *
     * @param a a content, may be null
     * @param b a content, may be null
     * @return whether they are equal
     */
    public static boolean isEqual(JsonValue a, JsonValue b) {
        // Java null and JSON null are folded together, so isEqual(null, JSON null) is true.
        final boolean aNull = a == null || a.isNull();
        final boolean bNull = b == null || b.isNull();
        if (aNull || bNull) {
            // True only when both are null; a null against any value, even an empty object, is
            // false.
            return aNull && bNull;
        }
        return a.isEqualTo(b);
    }
}
