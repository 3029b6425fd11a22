/*
 * Tests whether a requested filter pointer selects a field pointer by comparing them token by
 * token, with wildcard tokens and extra rules for relationships. It also provides the
 * reserved-field check that DoesPrivilegeMatch uses.
 */
package org.braledex.openidm.schema.contentfilter;

import org.braledex.json.JsonPointer;
import org.braledex.openidm.schema.SchemaField;
import org.braledex.openidm.util.RelationshipUtil;

public class DoesFilterMatch {

    public static final String FIELD_POLICY_VALIDATION_REMOVE = "_remove";

    public boolean test(JsonPointer filter, JsonPointer field, boolean isRelationship) {
        filter = FilterUtil.applyDefaultIfNecessary(filter);

        // A field whose leaf is _id or _rev matches any filter.
        if (field.leaf().equals("_id")
                || field.leaf().equals("_rev")) {
            return true;
        }

        // Inside a relationship, a pointer holding a reserved token at any depth matches, so edge
        // reference data passes every filter.
        if (isRelationship) {
            for (int i = 0; i < field.size(); i++) {
                if (isAllowedReservedField(field.get(i))) {
                    return true;
                }
            }
        }

        int bounds = 0;
        // A shorter filter selects the whole subtree of a plain field: /address matches
        // /address/city. A relationship's children need a multi-token filter ending in the
        // FIELD_ALL wildcard, so filter /manager alone does not match /manager/name.
        if (filter.size() < field.size()) {
            if (isRelationship) {
                return filter.size() > 1 && filter.leaf().equals(SchemaField.FIELD_ALL.leaf())
                        && evaluateComponents(filter, field, isRelationship, filter.size());
            } else {
                bounds = filter.size();
            }
        } else {
            // When the filter is as long as the field or longer, only the field's tokens are
            // compared, so filter /a/b matches field /a and lets its parent through.
            bounds = field.size();
        }

        return evaluateComponents(filter, field, isRelationship, bounds);
    }

    private boolean evaluateComponents(JsonPointer filter, JsonPointer field,
                                       boolean isRelationship, int bounds) {
        for (int i = 0; i < bounds; i++) {
            String filterElement = filter.get(i);
            String contextElement = field.get(i);
            // The FIELD_ALL leaf matches any token; the relationship wildcard leaf matches any
            // token only within relationships.
            if (filterElement.equals(SchemaField.FIELD_ALL.leaf())
                    || (filterElement.equals(SchemaField.FIELD_ALL_RELATIONSHIPS.leaf()) && isRelationship)
                    || filterElement.equals(contextElement)) {
                continue;
            }
            return false;
        }
        return true;
    }

    static boolean isAllowedReservedField(String field) {
        return RelationshipUtil.EDGE_REF_FIELDS.contains(field)
                || field.equals("_id")
                || field.equals("_rev")
                || field.equals(FIELD_POLICY_VALIDATION_REMOVE);
    }
}
