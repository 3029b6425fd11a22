/*
 * Normalizes a requested filter so that null, or a pointer equal to JsonPointer.ptr(), becomes the
 * FIELD_ALL wildcard. DoesFilterMatch and ShouldReturnByDefault call it before reading filter
 * tokens.
 */
package org.braledex.openidm.schema.contentfilter;

import org.braledex.json.JsonPointer;
import org.braledex.openidm.schema.SchemaField;

final class FilterUtil {

    private FilterUtil() { }

    public static JsonPointer applyDefaultIfNecessary(JsonPointer filter) {
        if (filter == null || filter.equals(JsonPointer.ptr())) {
            return SchemaField.FIELD_ALL;
        }
        return filter;
    }
}
