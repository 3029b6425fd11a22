/*
 * Decides whether a field that matched a filter may be returned, given its schema's
 * returned-by-default flag. Wildcard requests follow the flag; fields named explicitly ignore it.
 */
package org.braledex.openidm.schema.contentfilter;

import java.util.function.BiPredicate;

import org.braledex.json.JsonPointer;
import org.braledex.openidm.schema.SchemaField;

class ShouldReturnByDefault implements BiPredicate<JsonPointer, Boolean> {
    @Override
    public boolean test(JsonPointer filter, Boolean isReturnedByDefault) {
        filter = FilterUtil.applyDefaultIfNecessary(filter);
        // A multi-token filter starting with the relationship wildcard follows the flag. Any other
        // multi-token filter ending in FIELD_ALL always returns the field.
        if (filter.size() > 1) {
            if (filter.get(0).equals(SchemaField.FIELD_ALL_RELATIONSHIPS.get(0))) {
                return isReturnedByDefault;
            } else if (filter.leaf().equals(SchemaField.FIELD_ALL.leaf())) {
                return true;
            }
        }

        if (filter.leaf().equals(SchemaField.FIELD_ALL.leaf())) {
            return isReturnedByDefault;
        }

        // A field named explicitly is returned even when its schema says it is not returned by
        // default.
        return true;
    }
}
