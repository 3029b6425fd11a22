/*
 * Checks a field pointer against the attribute names gathered in ViewableAttributes, and allows
 * every field when no privileges were found.
 */
package org.braledex.openidm.schema.contentfilter;

import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonPointer;

public class DoesPrivilegeMatch {

    public boolean test(JsonPointer fieldPointer,
                        ContentFilteringSupport.ViewableAttributes viewableAttributes) {
        if (!viewableAttributes.isPrivilegesPresent()) {
            return true;
        }

        Map<JsonPointer, Set<String>> expandedFields = viewableAttributes.getExpandedFieldAttributes();
        // A child of a relationship value is checked by its leaf against that value's set. For
        // example, /roles/0/name checks name in the set recorded for /roles/0.
        if (expandedFields.containsKey(fieldPointer.parent())) {
            String field = fieldPointer.leaf();
            JsonPointer expandedFieldKey = fieldPointer.parent();
            return expandedFields.get(expandedFieldKey).contains(field)
                    || DoesFilterMatch.isAllowedReservedField(field);
        }
        // Any other pointer is checked by its first token against the object's own attributes.
        // Reserved fields pass in both branches.
        String field = fieldPointer.get(0);
        return viewableAttributes.getOriginResourceAttributes().contains(field)
                || DoesFilterMatch.isAllowedReservedField(field);
    }
}
